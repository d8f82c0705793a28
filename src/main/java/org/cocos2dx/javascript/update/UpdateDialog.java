/*
 * A dialog that shows update text, starts the download when its button is pressed and reacts to
 * DownloadEvents sent back by DownloadService. The button passes the dialog itself to
 * DownloadService.start. receive then maps status 4 to showing the progress bar, 1 to setting
 * progress, and 2 or 3 to the listener's completion or failure callback.
 */
package org.cocos2dx.javascript.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.cocos2dx.javascript.R;

public class UpdateDialog extends Dialog {
    private ImageView mCloseIv;
    private TextView mDescTv;
    private Button mUpdateBtn;
    private NumberProgressBar mProgressBar;
    public Listener mListener;
    private Context mContext;
    private String downUrl = "";
    private String contentStr = "";

    public UpdateDialog(Context context, String downUrl, String contentStr) {
        super(context);
        mContext = context;
        this.downUrl = downUrl;
        this.contentStr = contentStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touching outside does not cancel the dialog. The close icon only notifies the listener;
        // it does not dismiss the dialog.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_update);
        initView();
    }

    private void initView() {
        mCloseIv = findViewById(R.id.iv_update_close);
        mDescTv = findViewById(R.id.tv_desc);
        mUpdateBtn = findViewById(R.id.btn_update);
        mProgressBar = findViewById(R.id.view_progress);
        mCloseIv.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose();
            }
        });

        mUpdateBtn.setOnClickListener(v -> {
            // Each press starts the service again with the same URL and makes this dialog the
            // receiver of its events.
            DownloadService.start(mContext, downUrl, UpdateDialog.this);
        });

        mDescTv.setText(contentStr);
    }


    /**
     * The views are set in initView, so this relies on onCreate having run. With no listener set,
     * completion and failure are ignored, as are any other status values.
     */
    public void receive(DownloadEvent event) {
        if (event.getStatus() == 2) {
            if (mListener != null) {
                mListener.onDownloadComplete();
            }
        } else if (event.getStatus() == 1) {
            mProgressBar.setProgress(event.getProgress());
        } else if (event.getStatus() == 4) {
            mUpdateBtn.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else if (event.getStatus() == 3) {
            if (mListener != null) {
                mListener.onDownloadFail();
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onClose();

        void onDownloadComplete();

        void onDownloadFail();
    }
}
