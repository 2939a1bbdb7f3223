/*
 * Passes each WpsBridge call straight to the wrapped delegate and adds no behavior of its own.
 * WpsOpenManager.setBridge always stores its bridge wrapped in this class, so every call the
 * manager makes passes through here.
 */
package wps.open;

/**
 * 转发WPS控制器
 */
public class ForwardingWpsBridge implements WpsBridge {

    /**
     * Final and set only by the constructor, so the target cannot change after wrapping.
     */
    public final WpsBridge delegate;

    public ForwardingWpsBridge(WpsBridge delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean openFile(String filePath) {
        // The delegate's own result is returned, so the success or failure of the launch passes
        // back unchanged.
        return delegate.openFile(filePath);
    }

    @Override
    public void setClearBuffer(boolean clearBuffer) {
        // The setters only forward, so all option state lives in the delegate, not here.
        delegate.setClearBuffer(clearBuffer);
    }

    @Override
    public void setAutoJump(boolean autoJump) {
        delegate.setAutoJump(autoJump);
    }

    @Override
    public void setViewScale(int viewScale) {
        delegate.setViewScale(viewScale);
    }

    @Override
    public void setViewScrollX(int viewScrollX) {
        delegate.setViewScrollX(viewScrollX);
    }

    @Override
    public void setViewScrollY(int viewScrollY) {
        delegate.setViewScrollY(viewScrollY);
    }

    @Override
    public void setSavePath(String savePath) {
        delegate.setSavePath(savePath);
    }

    @Override
    public void setClearFile(boolean clearFile) {
        delegate.setClearFile(clearFile);
    }

    @Override
    public void setClearTrace(boolean clearTrace) {
        delegate.setClearTrace(clearTrace);
    }

    @Override
    public void setThirdPackage(String thirdPackage) {
        delegate.setThirdPackage(thirdPackage);
    }

    @Override
    public void setSendSaveBroad(boolean sendSaveBroad) {
        delegate.setSendSaveBroad(sendSaveBroad);
    }

    @Override
    public void setSendCloseBroad(boolean sendCloseBroad) {
        delegate.setSendCloseBroad(sendCloseBroad);
    }

    @Override
    public void setOpenMode(int openMode) {
        delegate.setOpenMode(openMode);
    }

    @Override
    public void setViewProgress(float viewProgress) {
        delegate.setViewProgress(viewProgress);
    }
}
