/*
 * The owner may push the three texts through the setters at any time; each value is stored and,
 * once the views exist, shown at once. A setter called before onCreateView only stores its value,
 * and initView then shows whatever has been stored, which may be null.
 */
package com.melmemex.book.activity.bookdeitail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmemex.book.R;

/**
 * 简介: the book's description, then the first chapter's title and text.
 */

public class DescFragmen extends Fragment {
    private TextView tx_desc, tx_title, tx_content;
    private String desc, title, content;
    /**
     * The setters can arrive before the view exists. This flag tells them whether the views are
     * there to update; otherwise initView shows the stored values.
     */
    private boolean isInit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_desc, container, false);
        initView(view);
        return view;
    }

    /**
     * Applies the values stored so far and only then sets isInit, so a setter never writes to a
     * TextView that is still null.
     */
    private void initView(View view) {
        tx_desc = view.findViewById(R.id.tx_desc);
        tx_title = view.findViewById(R.id.tx_title);
        tx_content = view.findViewById(R.id.tx_content);
        tx_desc.setText(desc);
        tx_title.setText(title);
        tx_content.setText(content);
        isInit = true;
    }

    public void setDesc(String desc) {
        this.desc = desc;
        if (isInit) tx_desc.setText(desc);
    }

    public void setTitle(String title) {
        this.title = title;
        if (isInit) tx_title.setText(title);
    }

    public void setContent(String content) {
        this.content = content;
        if (isInit) tx_content.setText(content);
    }

}
