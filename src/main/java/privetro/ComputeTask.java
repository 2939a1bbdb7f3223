/*
 * Adapts SafeAsyncTask so subclasses supply a parameterless compute() whose value becomes the
 * task's result.
 */
package privetro;

/**
 * 传入的params 目前不使用
 */
public abstract class ComputeTask<T> extends SafeAsyncTask<Object, Object, T> {
    abstract public T compute() throws Exception;

    @Override
    public T runTask(Object... params) throws Exception {
      return  compute();
    }
}
