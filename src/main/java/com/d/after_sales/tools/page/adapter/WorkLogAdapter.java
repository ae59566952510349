/*
 * Binds each WorkLog to an item_work_log row, showing its formatted time and its text in a color
 * chosen by the log type.
 */
package com.d.after_sales.tools.page.adapter;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.model.WorkLog;

import java.text.SimpleDateFormat;
import java.util.List;

public class WorkLogAdapter extends BaseQuickAdapter<WorkLog, BaseViewHolder>{

    public WorkLogAdapter(List<WorkLog> data) {
        super(R.layout.item_work_log, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, WorkLog item) {

        // Time is shown to the millisecond with a colon before the milliseconds, using the
        // device's default locale and time zone.
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").format(item.time);

        helper.setText(R.id.tv_work_log_time, timeStamp)
                .setText(R.id.tv_work_log_text, item.logText)
                .setTextColor(R.id.tv_work_log_text, ContextCompat.getColor(getContext(), getWorkLogTextColor(item.logType)));

    }

    @ColorRes
    private int getWorkLogTextColor(int logType) {
        // Type 1 (error) uses the warning color and type 2 (tips) the theme color; 0 (info) and
        // any other value use the default text color.
        switch (logType) {
            case 1:
                return R.color.warning;
            case 2:
                return R.color.theme_color;
            default:
                return R.color.black_333;
        }
    }
}
