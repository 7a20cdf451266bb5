/*
 * ViewHolder wrapping one inflated row, with helpers to look up child views and to set text by id.
 */
package cc.fenlabex.printservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class SNViewHolder extends RecyclerView.ViewHolder {


    public static SNViewHolder createViewHolder(Context context, int layoutId, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches rows itself; parent only supplies
        // the layout params.
        View itemView = LayoutInflater.from(context).inflate(layoutId,parent,false);
        return new SNViewHolder(itemView);
    }

    public SNViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(){
        return itemView;
    }

    public <T> T findViewById(int id){
        // Unchecked cast: a wrong T throws ClassCastException at the caller's assignment.
        return (T) itemView.findViewById(id);
    }

    public void setText(int id,String text){
        // If the id is absent from the row, textView is null and setText throws.
        TextView textView = itemView.findViewById(id);
        textView.setText(text);
    }

}
