package com.norririo.efs.wordsend4android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView whose text-selection menu holds the titles given to setActionList. The page hands the
 * selected text back through the JavaScript interface of linkJSInterface; the listener then gets
 * (title, text, flag) for a chosen title and ("词意", text, flag) for a new selection. flag is 1
 * when the text holds several words, else 0.
 */
public class CustomActionWebView extends WebView {
    private List<String> mActionList = new ArrayList<String>();
    private ActionSelectListener mActionSelectListener;

    public CustomActionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActionList(List<String> actionList) {
        mActionList = actionList;
    }

    public void setActionSelectListener(ActionSelectListener actionSelectListener) {
        mActionSelectListener = actionSelectListener;
    }

    public void linkJSInterface() {
        addJavascriptInterface(new ActionSelectInterface(), "JSInterface");
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return resolveActionMode(super.startActionMode(callback, type));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return resolveActionMode(super.startActionMode(callback));
    }

    private ActionMode resolveActionMode(final ActionMode actionMode) {
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            menu.clear();
            for (String title : mActionList) {
                menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        getSelectedData(item.getTitle().toString());
                        actionMode.finish();
                        return true;
                    }
                });
            }
        }
        getSelectedData("词意");
        return actionMode;
    }

    private void getSelectedData(String title) {
        evaluateJavascript("JSInterface.callback(window.getSelection().toString(), '" + title + "');", null);
    }

    class ActionSelectInterface {
        @JavascriptInterface
        public void callback(final String value, final String title) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mActionSelectListener != null && value.trim().length() > 0) {
                        int flag = value.trim().split("\\s+").length > 1 ? 1 : 0;
                        mActionSelectListener.onClick(title, value, flag);
                    }
                }
            });
        }
    }
}
