/*
 * Builds a prompt dialog through chained setters that only store values. Nothing reaches the views
 * until show() inflates the layout by resource name, fills the title, message and button texts,
 * and wires both buttons to the one OnClickListener. So every setter must be called before show(),
 * and a value set afterwards appears only on the next show().
 */
package com.velvonex.base.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 通用提示框: 标题, 内容, 取消和确定两个按钮
 */
public class CommonDialog extends Dialog {

    private String mTitle;
    private String mMessage;
    private String mNegative;
    private String mPositive;
    /**
     * When true, show() hides the negative button with GONE, so it takes no space in the layout.
     */
    private boolean mIsSingle;
    private OnClickListener mOnClickListener;

    private CommonDialog(Activity activity) {
        super(activity);
        // 标题在布局里
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Each call makes a new dialog bound to the given activity, and no state is shared between
     * instances.
     */
    public static CommonDialog getInstance(Activity activity) {
        return new CommonDialog(activity);
    }

    public CommonDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CommonDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * @param isSingle 为 true 时只显示确定按钮
     */
    public CommonDialog setSingle(boolean isSingle) {
        mIsSingle = isSingle;
        return this;
    }

    public CommonDialog setNegative(String negative) {
        mNegative = negative;
        return this;
    }

    public CommonDialog setPositive(String positive) {
        mPositive = positive;
        return this;
    }

    public CommonDialog setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    public void show() {
        // Inflating here rather than in the constructor means each show() rebuilds the views from
        // whatever the fields hold at that moment.
        setContentView(ResourceUtils.getLayoutId(getContext(), "jh_dialog_common_tips"));
        TextView title = findViewById(ResourceUtils.getId(getContext(), "tv_title"));
        TextView message = findViewById(ResourceUtils.getId(getContext(), "tv_message"));
        // All four ids must exist in the layout, because each view found here is used below
        // without a check.
        Button negative = findViewById(ResourceUtils.getId(getContext(), "btn_negative"));
        Button positive = findViewById(ResourceUtils.getId(getContext(), "btn_positive"));
        title.setText(mTitle);
        message.setText(mMessage);
        negative.setText(mNegative);
        negative.setVisibility(mIsSingle ? View.GONE : View.VISIBLE);
        positive.setText(mPositive);
        // Both handlers only forward to the listener and neither dismisses the dialog, so closing
        // it is the listener's job.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onNegativeClick();
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onPositiveClick();
            }
        });
        super.show();
    }

    /**
     * One listener receives both button clicks and must be set before a button is pressed.
     */
    public interface OnClickListener {

        void onPositiveClick();

        void onNegativeClick();
    }
}
