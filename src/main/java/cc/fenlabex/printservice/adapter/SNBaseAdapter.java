/*
 * Generic RecyclerView adapter that inflates one layout for every row and passes each item, with
 * its holder and position, to the subclass's convert. The list is held by reference, and
 * getItemCount reads its current size, so changes show once the adapter is notified.
 */
package cc.fenlabex.printservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SNBaseAdapter<T> extends RecyclerView.Adapter<SNViewHolder> {

    private Context mContext;

    private List<T> lists;

    private LayoutInflater layoutInflater;

    private int layoutId;

    public SNBaseAdapter(Context mContext, int layoutId, List<T> lists) {
        this.mContext = mContext;
        this.lists = lists;
        this.layoutId = layoutId;
        layoutInflater = LayoutInflater.from(mContext);
    }


    @Override
    public SNViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses layoutId.
        return SNViewHolder.createViewHolder(mContext, layoutId, parent);
    }

    @Override
    public void onBindViewHolder(SNViewHolder holder, int position) {
        // position indexes the held list directly, so the list must not shrink without notifying
        // the adapter.
        convert(holder, lists.get(position), position);
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    protected abstract void convert(SNViewHolder holder, T item, int position);
}
