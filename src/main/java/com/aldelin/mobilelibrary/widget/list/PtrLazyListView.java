/*
 * Composite view that inflates a layout holding a pull-to-refresh frame, a LazyLoadListView and an
 * EmptyView, then hands them out so a PtrLazyAdapter can wire them together. Item clicks and
 * header views go straight to the inner list.
 */
package com.aldelin.mobilelibrary.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.aldelin.mobilelibrary.R;
import com.aldelin.mobilelibrary.widget.EmptyView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrLazyListView extends FrameLayout {

    private LazyLoadListView listView;
    private EmptyView emptyView;
    private PtrClassicFrameLayout ptrFrame;
    public PtrLazyListView(Context context) {
        super(context);
        initViews();

    }

    public PtrLazyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PtrLazyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.ptr_lazy_list_view, this);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        listView = (LazyLoadListView) findViewById(R.id.list_view);
        // The found views are cast without checks, so the layout must contain these ids with these
        // types.
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
    }

    public void addHeaderView(View view) {
        listView.addHeaderView(view);
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }

    public LazyLoadListView getLazyLoadListView() {
        return listView;
    }

    public PtrFrameLayout getPtrPtrFrameLayout() {
        return ptrFrame;
    }

    /**
     * Routes to the inner list's LazyLoadAdapter overload, which also stores the adapter for
     * scroll loading.
     */
    public void setAdapter(PtrLazyAdapter adapter){
        this.getLazyLoadListView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        listView.setOnItemClickListener(listener);
    }

}
