/*
 * Backs a RecyclerView with a raw ArrayList of items that subclasses bind; each mutator changes
 * the list under a private lock and then notifies the adapter outside it.
 */
package app.net2;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class BaseListAdapter extends RecyclerView.Adapter {

    protected Context context;
    protected ArrayList items=new ArrayList();

    private final Object lock = new Object();


    public BaseListAdapter(Context context){

        this.context=context;

    }

    public ArrayList getItems(){return items;}

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show up in the
     * adapter.
     */
    public void setItems(ArrayList items) {
        synchronized (lock) {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    public void addItems(ArrayList items){

        int startIndex=this.items.size();

        synchronized (lock) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();

    }

    public void addItem(Object object){

        synchronized (lock) {
            this.items.add(object);
        }

        // Only the appended position is announced; the other mutators fall back to a full refresh.
        notifyItemInserted(items.size() - 1);
    }

    public void clearItems(){
        synchronized (lock) {
            this.items.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public Object getItem(int index){
        return this.items.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void removeItem(int index){
        synchronized (lock) {
            items.remove(index);
        }
        notifyDataSetChanged();
    }
}
