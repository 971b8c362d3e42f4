/*
 * Shows a list of document entries loaded by DocumentPresenter. onCreate registers the presenter
 * and requests the data, and the presenter calls onDataInit with the list, which builds the
 * adapter. findViewsAndSetTheWorld re-binds the list after the views are rebuilt, and back closes
 * the page with result code 2000.
 */
package com.syteza.clone.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.DocumentAdapter;
import com.syteza.clone.ui.presenters.DocumentPresenter;
import com.syteza.clone.ui.presenters.IDocumentView;

import java.util.ArrayList;
import java.util.List;

public class DocumentActivity extends BaseActivity implements IDocumentView, DocumentAdapter.ItemClickListener {

    ListView mListView;

    List<DataItemFileInfo> dataItemFileInfoList = new ArrayList<>();
    DocumentAdapter mAdapter;

    DocumentPresenter documentPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_list);

        initPage();

        documentPresenter = registerPresenter(IDocumentView.class, new DocumentPresenter(this, this));
        documentPresenter.getDataList();
    }

    @Override
    public void onDataInit(List<DataItemFileInfo> dataItemFileInfoList) {
        // The field is replaced by the presenter's list, not copied into.
        this.dataItemFileInfoList = dataItemFileInfoList;

        mAdapter = new DocumentAdapter(this, this.dataItemFileInfoList, this);

        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        initPage();
        // mAdapter is null if the views are rebuilt before onDataInit has run.
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemSelectChanged(int selectedSize) {
    }

    void initPage() {
        mListView = (ListView) findViewById(R.id.page_data_check_list);
    }

    @Override
    public void onBackPressed() {
        // Result code 2000 is set before finishing so the caller receives it.
        setResult(2000);
        finish();
    }

    @Override
    public void updatePageTitle() {
        setTitle(getString(R.string.doc));
    }

    @Override
    public boolean needHandleConnectionChange() {
        // Connection changes are not handled by this page.
        return false;
    }
}
