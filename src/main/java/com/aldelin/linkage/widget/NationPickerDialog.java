/*
 * Lists the NATIONS strings in a dialog as plain rows. Tapping a row closes the dialog and passes
 * that row's string to the listener. No choice mode is set, so nothing is ever marked as selected.
 */
package com.aldelin.linkage.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 民族选择框：56个民族，点击即选中
 */
public class NationPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

    public interface NationSelectListener {
        void onNationSelect(String nation);
    }

    // In the order of the national standard GB 3304.
    private static final String[] NATIONS = {
            "汉族", "蒙古族", "回族", "藏族", "维吾尔族", "苗族", "彝族", "壮族",
            "布依族", "朝鲜族", "满族", "侗族", "瑶族", "白族", "土家族", "哈尼族",
            "哈萨克族", "傣族", "黎族", "傈僳族", "佤族", "畲族", "高山族", "拉祜族",
            "水族", "东乡族", "纳西族", "景颇族", "柯尔克孜族", "土族", "达斡尔族", "仫佬族",
            "羌族", "布朗族", "撒拉族", "毛南族", "仡佬族", "锡伯族", "阿昌族", "普米族",
            "塔吉克族", "怒族", "乌孜别克族", "俄罗斯族", "鄂温克族", "德昂族", "保安族", "裕固族",
            "京族", "塔塔尔族", "独龙族", "鄂伦春族", "赫哲族", "门巴族", "珞巴族", "基诺族"};

    /**
     * May be null, in which case a tap only closes the dialog.
     */
    private final NationSelectListener listener;

    public NationPickerDialog(Context context, NationSelectListener listener) {
        super(context);
        this.listener = listener;
        setTitle("选择民族");
        // Kept as a local because nothing changes the list after construction.
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, NATIONS));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener is called.
        dismiss();
        if (listener != null) {
            // The position maps straight into NATIONS, since the adapter was built from the same
            // array in the same order.
            listener.onNationSelect(NATIONS[position]);
        }
    }
}
