package com.gjiazhe.wavesidebar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the car-model picker: the rows of a reply's body.rows, in rows.enumerator(-1) order, which
 * is the order CarModelController counts in for the side bar. A row shows its "idx" letter above it
 * when the letter differs from the row before, then its text. The config node named in the
 * constructor may set "field" (row key of the text, default "name") and "height" (row height in dp,
 * default 44).
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private TreeNode _cfg;
    private TreeNode _data = new TreeNode();
    private List<String> _keys = new ArrayList<>();
    private AdapterView.OnItemClickListener _listener;

    public ContactsAdapter(String cfgPath) {
        _cfg = UtilsApp.gsAppCfg().node(cfgPath);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        _listener = l;
    }

    public TreeNode getData() {
        return _data;
    }

    /** Replaces the rows on the UI thread, since replies may arrive on another thread. */
    public void setData(final TreeNode rows) {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _data = rows;
                _keys = new ArrayList<>(rows.enumerator(-1));
                notifyDataSetChanged();
            }
        });
    }

    private TreeNode row(int position) {
        return _data.node(_keys.get(position));
    }

    public String getItemText(int position) {
        return row(position).get(_cfg.get("field", "name"));
    }

    @Override
    public int getItemCount() {
        return _keys.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        int height = _cfg.getInt("height") > 0 ? _cfg.getInt("height") : 44;
        LinearLayout item = new LinearLayout(parent.getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView letter = new TextView(parent.getContext());
        letter.setBackgroundColor(Color.LTGRAY);
        letter.setPadding((int) (16 * density), 0, 0, 0);
        TextView text = new TextView(parent.getContext());
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding((int) (16 * density), 0, 0, 0);
        item.addView(letter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * density)));
        return new RecyclerView.ViewHolder(item) {};
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LinearLayout item = (LinearLayout) holder.itemView;
        String idx = row(position).get("idx");
        boolean first = position == 0 || !row(position - 1).get("idx").equals(idx);
        TextView letter = (TextView) item.getChildAt(0);
        letter.setText(idx);
        letter.setVisibility(first && !idx.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView) item.getChildAt(1)).setText(getItemText(position));
        item.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (_listener != null && pos != RecyclerView.NO_POSITION) _listener.onItemClick(null, holder.itemView, pos, pos);
            }
        });
    }
}
