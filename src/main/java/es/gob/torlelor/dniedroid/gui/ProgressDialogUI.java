package es.gob.torlelor.dniedroid.gui;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.widget.ProgressBar;
import android.widget.TextView;

@Deprecated
public class ProgressDialogUI {

    /**
     * Constant progress up to.
     */
    public static final int DEFAULT_MAX_PROGRESS_SIZE = 100;

    /**
     * Constant progress jump.
     */
    public static final int DEFAULT_JUMP_PROGRESS_SIZE = 15;

    private ProgressDialog dialog = null;
    private Integer contentLayoutId = null;
    private Integer progressBarId = null;
    private Integer titleId = null;
    private Integer messageId = null;
    private int maxSize = DEFAULT_MAX_PROGRESS_SIZE;
    private int jumpSize = DEFAULT_JUMP_PROGRESS_SIZE;
    private Typeface typeface = null;

    /**
     * New instance of Builder for ProgressDialogUI.
     *
     * @param progressDialog Original instance of ProgressDialog
     * @return Builder for ProgressDialogUI
     */
    public static Builder getBuilder(ProgressDialog progressDialog) {
        return new Builder(progressDialog);
    }

    /**
     * Gets the default progress jump progress size.
     *
     * @return the jumpSize
     */
    public int getJumpSize() {
        return this.jumpSize;
    }

    /**
     * Gets the max.
     *
     * @return the max
     */
    public int getMax() {
        // The custom progress bar is used only when both a content layout and a bar id were given.
        // Otherwise the built-in ProgressDialog bar is used.
        if ((this.contentLayoutId != null) && (this.progressBarId != null)) {
            // The view exists only after show() has set the content view. Before that,
            // findViewById returns null.
            return ((ProgressBar) this.dialog.findViewById(this.progressBarId)).getMax();
        } else {
            return this.dialog.getMax();
        }
    }

    /**
     * Gets 'progress up to' value.
     *
     * @return the maxSize
     */
    public int getMaxSize() {
        // This only stores the configured value. It is never applied to the dialog itself;
        // getMax() reads the bar.
        return this.maxSize;
    }

    /**
     * Get ProgressDialog instance.
     *
     * @return ProgressDialog
     */
    public ProgressDialog getProgressDialog() {
        return this.dialog;
    }

    /**
     * Increment progree by default jump value.
     */
    public void incrementProgress() {
        // Adds jumpSize, 15 by default. With max 100, seven increments reach 105, and the bar
        // clamps that to 100.
        this.incrementProgressBy(this.jumpSize);
    }

    /**
     * Increment progree by.
     *
     * @param jumpSize Progress jump size
     */
    public void incrementProgressBy(int jumpSize) {
        if ((this.contentLayoutId != null) && (this.progressBarId != null)) {
            ((ProgressBar) this.dialog.findViewById(this.progressBarId)).incrementProgressBy(jumpSize);
        } else {
            this.dialog.incrementProgressBy(jumpSize);
        }
    }

    /**
     * Return if progress dialog is showing yet.
     *
     * @return True for ProgressDialog is showing, false otherwise
     */
    public boolean isShowing() {
        return this.dialog.isShowing();
    }

    /**
     * Sets progress 'up to' value.
     *
     * @param max Progress 'up to' value
     */
    public void setMax(int max) {
        if ((this.contentLayoutId != null) && (this.progressBarId != null)) {
            ((ProgressBar) this.dialog.findViewById(this.progressBarId)).setMax(max);
        } else {
            this.dialog.setMax(max);
        }
    }

    /**
     * Sets progress message.
     *
     * @param message Progress message
     */
    public void setMessage(String message) {
        // Text goes into the custom view only if both the layout and the message id are set.
        // Otherwise ProgressDialog.setMessage is used.
        if ((this.contentLayoutId != null) && (this.messageId != null)) {
            ((TextView) this.dialog.findViewById(this.messageId)).setText(message);
            if (this.typeface != null) {
                ((TextView) this.dialog.findViewById(this.messageId)).setTypeface(typeface);
            }
        } else {
            this.dialog.setMessage(message);
        }
    }

    /**
     * Sets current progress.
     *
     * @param progress Current progress
     */
    public void setProgress(int progress) {
        if ((this.contentLayoutId != null) && (this.progressBarId != null)) {
            ((ProgressBar) this.dialog.findViewById(this.progressBarId)).setProgress(progress);
        } else {
            this.dialog.setProgress(progress);
        }
    }

    /**
     * Sets title.
     *
     * @param title Title
     */
    public void setTitle(String title) {
        if ((this.contentLayoutId != null) && (this.titleId != null)) {
            ((TextView) this.dialog.findViewById(this.titleId)).setText(title);
            if (this.typeface != null) {
                ((TextView) this.dialog.findViewById(this.titleId)).setTypeface(typeface);
            }
        } else {
            this.dialog.setTitle(title);
        }
    }

    /**
     * Show ProgressDialog.
     */
    public void show() {
        // setContentView must run after show(). Calling it before that is not supported by
        // ProgressDialog.
        this.dialog.show();
        if (this.contentLayoutId != null) {
            this.dialog.setContentView(this.contentLayoutId);
        }
    }

    /**
     * Private constructor.
     */
    private ProgressDialogUI() {

    }

    /**
     * Builder for ProgressDialogUI.
     */
    public static final class Builder {

        /**
         * Every build() returns this same instance, so later builder calls also change objects
         * that were already built.
         */
        private ProgressDialogUI instance = new ProgressDialogUI();

        /**
         * Build ProgressDialogUI instance.
         *
         * @return ProgressDialogUI
         */
        public ProgressDialogUI build() {
            return this.instance;
        }

        /**
         * Add content layout for ProgressDialog content.
         *
         * @param contentLayoutId Content layout id
         * @return Builder for ProgressDialogUI
         */
        public Builder contentLayout(int contentLayoutId) {
            this.instance.contentLayoutId = contentLayoutId;
            return this;
        }

        /**
         * Add progress description view id.
         *
         * @param messageId Progress description id
         * @return Builder for ProgressDialogUI
         */
        public Builder description(int messageId) {
            this.instance.messageId = messageId;
            return this;
        }

        /**
         * Add the progress jump value.
         *
         * @param jumpSize Progress jump size
         * @return Builder for ProgressDialogUI
         */
        public Builder jump(int jumpSize) {
            this.instance.jumpSize = jumpSize;
            return this;
        }

        /**
         * Add the progrees 'up to' value.
         *
         * @param maxSize Progress 'up to' value
         * @return Builder for ProgressDialogUI
         */
        public Builder max(int maxSize) {
            this.instance.maxSize = maxSize;
            return this;
        }

        /**
         * Add the view id of progress bar view.
         *
         * @param progressBarId Progress bar view id
         * @return Builder for ProgressDialogUI
         */
        public Builder progressBar(int progressBarId) {
            this.instance.progressBarId = progressBarId;
            return this;
        }

        /**
         * Add the view id of progress title view.
         *
         * @param titleId Title view id
         * @return Builder for ProgressDialogUI
         */
        public Builder title(int titleId) {
            this.instance.titleId = titleId;
            return this;
        }

        /**
         * Add progress dialog typeface instance.
         *
         * @param typeface Typeface instance
         * @return Builder for ProgressDialogUI
         */
        public Builder typeface(Typeface typeface) {
            this.instance.typeface = typeface;
            return this;
        }

        /**
         * Private constructor.
         *
         * @param progressDialog ProgressDialog
         */
        private Builder(ProgressDialog progressDialog) {
            // The fields are reset explicitly, and the given dialog is attached before any setter
            // runs.
            this.instance.contentLayoutId = null;
            this.instance.progressBarId = null;
            this.instance.titleId = null;
            this.instance.messageId = null;
            this.instance.dialog = progressDialog;
            this.instance.typeface = null;
        }

    }

}
