package privetro;

/**
 * Circular array deque. Every constructor and doubleCapacity keep the array length a power of two,
 * so indices wrap with "& (length - 1)". Null elements are rejected, so a null slot means empty.
 * Any add that makes head equal tail doubles at once, so head == tail means empty.
 */
public class RingDeque<E> {

    public transient E[] elements;

    public transient int head;

    public transient int tail;

    public static final int MIN_INITIAL_CAPACITY = 8;

    /**
     * Allocate empty array to hold the given number of elements.
     *
     * @param numElements  the number of elements to hold
     */
    @SuppressWarnings("unchecked")
    private void allocateElements(int numElements) {
        // Examples: 5 gives 8, 8 gives 16, 20 gives 32. The result is the next power of two
        // strictly above numElements, or 8 for anything smaller.
        int initialCapacity = MIN_INITIAL_CAPACITY;
        // Find the best power of two to hold elements.
        // Tests "<=" because arrays aren't kept full.
        if (numElements >= initialCapacity) {
            initialCapacity = numElements;
            // Copies the highest set bit into every lower bit, so 20 (10100) becomes 31 (11111),
            // and the increment makes 32.
            initialCapacity |= (initialCapacity >>>  1);
            initialCapacity |= (initialCapacity >>>  2);
            initialCapacity |= (initialCapacity >>>  4);
            initialCapacity |= (initialCapacity >>>  8);
            initialCapacity |= (initialCapacity >>> 16);
            initialCapacity++;

            if (initialCapacity < 0)   // Too many elements, must back off
                initialCapacity >>>= 1;// Good luck allocating 2 ^ 30 elements
        }
        elements = (E[]) new Object[initialCapacity];
    }

    /**
     * Constructs an empty array deque with an initial capacity of 16 elements.
     */
    @SuppressWarnings("unchecked")
    public RingDeque() {
        // 16 is a power of two, which the index masks depend on.
        elements = (E[]) new Object[16];
    }

    /**
     * Constructs an empty array deque with an initial capacity
     * sufficient to hold the specified number of elements.
     *
     * @param numElements  lower bound on initial capacity of the deque
     */
    public RingDeque(int numElements) {
        allocateElements(numElements);
    }

    /**
     * Doubles the capacity of this deque.  Call only when full, i.e.,
     * when head and tail have wrapped around to become equal.
     */
    @SuppressWarnings("unchecked")
    private void doubleCapacity() {
        // Runs only on a full array. Copies head..end to the front, then 0..head-1 after it,
        // keeping order from index 0. Example: n=8, head=5 gives r=3; slots 5..7 go to 0..2, slots
        // 0..4 go to 3..7, and tail becomes 8.
        int p = head;
        int n = elements.length;
        int r = n - p; // number of elements to the right of p
        int newCapacity = n << 1;
        // n << 1 goes negative once n reaches 2^30.
        if (newCapacity < 0)
            throw new IllegalStateException("Sorry, deque too big");
        Object[] a = new Object[newCapacity];
        System.arraycopy(elements, p, a, 0, r);
        System.arraycopy(elements, 0, a, r, p);
        elements = (E[]) a;
        head = 0;
        tail = n;
    }

    /**
     * Retrieves and removes the head (first element) of this deque,
     * or returns null if this deque is empty.
     *
     * @return the head of the queue represented by this deque, or null if it is empty
     */
    public E pollFirst() {
        int h = head;
        // Nulls are never stored, so a null at head can only mean the deque is empty.
        E result = elements[h];
        // Element is null if deque empty
        if (result == null)
            return null;
        // Empty slots must stay null, because both poll methods use null to detect an empty deque.
        elements[h] = null;     // Must null out slot
        // Wraps past the end, e.g. with length 16, h=15 becomes 0.
        head = (h + 1) & (elements.length - 1);
        return result;
    }

    /**
     * Inserts the specified element at the front of this deque.
     *
     * @param e the element to add
     * @throws NullPointerException if the specified element is null
     */
    public void addFirst(E e) {
        if (e == null)
            throw new NullPointerException("e == null");
        // Steps head back with wrap, e.g. (0 - 1) & 15 gives 15.
        elements[head = (head - 1) & (elements.length - 1)] = e;
        // Head meeting tail after an insert means the array is full. Doubling now keeps head ==
        // tail meaning empty.
        if (head == tail)
            doubleCapacity();
    }

    /**
     * Inserts the specified element at the end of this deque.
     *
     * @param e the element to add
     * @throws NullPointerException if the specified element is null
     */
    public void addLast(E e) {
        if (e == null)
            throw new NullPointerException("e == null");
        elements[tail] = e;
        // The same full check as addFirst, made after tail advances past the new element.
        if ( (tail = (tail + 1) & (elements.length - 1)) == head)
            doubleCapacity();
    }

    /**
     * Inserts the specified element at the front of this deque.
     *
     * @param e the element to add
     * @return {@code true}
     * @throws NullPointerException if the specified element is null
     */
    public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    /**
     * Inserts the specified element at the end of this deque.
     *
     * <p>This method is equivalent to {@link #offerLast}.
     *
     * @param e the element to add
     * @return {@code true}
     * @throws NullPointerException if the specified element is null
     */
    public boolean offer(E e) {
        return offerLast(e);
    }

    /**
     * Inserts the specified element at the end of this deque.
     *
     * @param e the element to add
     * @return {@code true}
     * @throws NullPointerException if the specified element is null
     */
    public boolean offerLast(E e) {
        addLast(e);
        return true;
    }

    /**
     * Retrieves and removes this queue's head.
     *
     * <p>This method is equivalent to {@link #pollFirst}.
     *
     * @return the head of the queue represented by this deque
     */
    public E poll() {
        return pollFirst();
    }

    /**
     * Retrieves and removes the last element of this deque, or
     * returns null if this collection is empty.
     *
     * @return the tail of this collection, or null if this collection is empty
     */
    public E pollLast() {
        // The last element sits one slot before tail, wrapping from 0 to length - 1.
        int t = (tail - 1) & (elements.length - 1);
        E result = elements[t];
        if (result == null)
            return null;
        elements[t] = null;
        tail = t;
        return result;
    }

    public int size() {
        // The mask handles wrap-around, e.g. length 16, head 14, tail 2 gives (2 - 14) & 15 = 4. A
        // result of 0 means empty, since a full array never persists.
        return (tail - head) & (elements.length - 1);
    }
}
