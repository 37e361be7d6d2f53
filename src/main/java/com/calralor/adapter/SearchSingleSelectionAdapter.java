/*
 * A single-choice list of SearchSelectionModel rows with a text filter, one radio button per row.
 * The selection is tracked by id in selectedSelectable, so it survives filtering. The selected
 * object is captured when its row is bound or clicked. getFilter rebuilds the shown rows from the
 * full list held in selectableListOriginal, and callers read the result through the two getters.
 */
package com.calralor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.R;
import com.calralor.model.SearchSelectionModel;

import java.util.ArrayList;
import java.util.List;

public class SearchSingleSelectionAdapter extends RecyclerView.Adapter<SearchSingleSelectionAdapter.MyViewHolder> {

    /**
     * Rows currently shown. This is always a separate ArrayList, which setDateSet and getFilter
     * clear and refill.
     */
    private List<SearchSelectionModel> selectableList = new ArrayList<>();
    private List<SearchSelectionModel> selectableListOriginal;
    private Context context;
    /**
     * Id of the chosen row. resetTheSelection sets it to 0, which matches no row unless a model's
     * id is 0.
     */
    private long selectedSelectable;
    private int prePosition = 0;
    private SearchSelectionModel objSelectedSelectable;
    /**
     * The radio button checked last, with prePosition holding its row, so it can be unchecked on
     * the next selection. It may be a recycled view that now shows another row.
     */
    private RadioButton previousChecked;

    public SearchSingleSelectionAdapter(Context context, List<SearchSelectionModel> list, long preSelectedSelectableId) {
        this.context = context;
        selectableList.addAll(list);
        selectableListOriginal = list;
        selectedSelectable = preSelectedSelectableId;
    }

    public void resetTheSelection() {
        this.selectedSelectable = 0;
        objSelectedSelectable = null;
        notifyDataSetChanged();
    }

    public void setDateSet(List<SearchSelectionModel> selectableModels) {
        selectableListOriginal = selectableModels;
        selectableList.clear();
        selectableList.addAll(selectableModels);
        notifyDataSetChanged();
    }

    public long getSelectedSelectable() {
        return selectedSelectable;
    }

    public SearchSelectionModel getObjSelectedSelectable() {
        return objSelectedSelectable;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_search_single_selection_dialog, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override

    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {

            SearchSelectionModel model = selectableList.get(position);

            // Binding also records the matching row as the selection, so getObjSelectedSelectable
            // returns null until that row has been bound or clicked.
            if (selectedSelectable == model.getId()) {
                previousChecked = holder.text1;
                prePosition=position;
                holder.text1.setChecked(true);
                objSelectedSelectable = model;
            } else {
                holder.text1.setChecked(false);
            }
            holder.text1.setText(model.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return selectableList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RadioButton text1;

        public MyViewHolder(View view) {
            super(view);
            text1 = view.findViewById(R.id.idRbTitle);
            text1.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The selection changes only when the click leaves this button checked. The previous
            // button is unchecked only if it is another button at a different position.
            if(text1.isChecked()) {
                if(previousChecked != null && previousChecked != text1 && prePosition != getAdapterPosition()){
                    previousChecked.setChecked(false);
                }
                // The id and the object are read from the shown, possibly filtered list at the
                // current position.
                selectedSelectable = selectableList.get(getAdapterPosition()).getId();
                objSelectedSelectable = selectableList.get(getAdapterPosition());
                prePosition = getAdapterPosition();
                previousChecked = text1;
            }
        }
    }

    public void getFilter(CharSequence charSequence) {
        String chars = charSequence.toString();
        List<SearchSelectionModel> filteredList = new ArrayList<>();
        // An empty query restores the full list. Otherwise titles are matched as case-insensitive
        // substrings, so "ab" keeps both "Cabin" and "ABC".
        if (chars.isEmpty()) {
            filteredList = selectableListOriginal;
        } else {
            for (SearchSelectionModel searchModel : selectableListOriginal) {
                if (searchModel.getTitle().toLowerCase().contains(chars.toLowerCase())) {
                    filteredList.add(searchModel);
                }
            }
        }
        // The shown list is cleared and refilled rather than replaced, because it is never the
        // same object as the full list.
        selectableList.clear();
        selectableList.addAll(filteredList);
        notifyDataSetChanged();
    }
}
