/*
 * Lists stored payment records as messages. onCreate binds a CredentialAdapter to the messages
 * list and asks CredentialTasks for the records; the callback appends them and toggles the empty
 * view. A tap opens MessageDetailActivity for that record. A long press asks for confirmation,
 * then removes the record from the list and deletes it by recordId through CredentialTasks.
 */
package com.ixrevik.etraf.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.adapter.CredentialAdapter;
import com.ixrevik.etraf.billing.PaymentRecord;
import com.ixrevik.etraf.data.CredentialTasks;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 */
public class MessageActivity extends BaseTitleActivity {

    //===消息列表==
    private CredentialAdapter messageAdapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Owned by the activity and shared with the adapter; it is changed in place, and
     * notifyDataSetChanged is called afterwards so the list redraws.
     */
    private List<PaymentRecord> messages = new ArrayList<>();

    /**
     * position indexes straight into messages, the same list the adapter shows.
     */
    private void onMessageClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDetailActivity.start(this, messages.get(position));
    }

    /**
     * The negative button does nothing beyond closing the dialog, which happens on its own after
     * the click.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        return;
    }

    private void confirmDelete(PaymentRecord msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除?");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", (dialog, which) -> deleteMessage(msg, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> ignoreDialogClick(dialog, which));
        builder.create().show();
    }

    private void deleteMessage(PaymentRecord msg, DialogInterface dialog, int which) {
        String toastText;
        // Removes the record from the local list and updates the empty view first, then deletes
        // the stored record by recordId; a null record only shows the failure toast.
        if (msg != null) {
            messages.remove(msg);
            messageAdapter.notifyDataSetChanged();
            emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
            toastText = "删除成功";

            // 删除该条记录
            CredentialTasks.getInstance().deleteCredential(msg.recordId);
        } else {
            toastText = "删除失败";
        }
        Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_SHORT).show();
    }

    private void showMessages(List<PaymentRecord> result) {
        // The empty view follows only the result count: zero results show it, whatever messages
        // already held.
        emptyView.setVisibility(result.size() > 0 ? View.GONE : View.VISIBLE);
        messages.addAll(result);
        messageAdapter.notifyDataSetChanged();
    }

    private boolean onMessageLongClick(AdapterView<?> parent, View view, int position, long id) {
        confirmDelete(messages.get(position));
        // Returning true consumes the long press so the normal item click does not also fire.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential);
        setTitle("我的消息");

        // 初始化列表和空视图
        emptyView = findViewById(R.id.notMessage);
        listView = findViewById(R.id.list);
        messageAdapter = new CredentialAdapter(this, messages);
        listView.setAdapter(messageAdapter);

        listView.setOnItemLongClickListener((parent, view, position, id) -> onMessageLongClick(parent, view, position, id));
        listView.setOnItemClickListener((parent, view, position, id) -> onMessageClick(parent, view, position, id));

        // 显示消息记录
        CredentialTasks.getInstance().queryCredentials(null, results -> showMessages(results));
    }
}
