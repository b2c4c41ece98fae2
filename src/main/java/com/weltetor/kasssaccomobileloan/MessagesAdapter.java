/*
 * RecyclerView adapter that shows message rows and narrows them by a search string. The
 * constructor keeps the full list and starts the displayed list as that same list. getFilter
 * builds a new displayed list from the full one. onBindViewHolder and getItemCount read only the
 * displayed list. Each row's respond icon passes the bound message ID, sender text and title to
 * respond.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MyViewHolder> implements Filterable {

    private Context context;
    /**
     * The caller's full list; filtering reads it and never changes it.
     */
    private List<Message> messagesList;
    /**
     * Rows currently shown: either the full list object itself or a list built by
     * performFiltering.
     */
    private List<Message> messagesListFiltered;
    private MessagesAdapterListener listener;
    public class MyViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener  {
        public TextView  message_to, message_from, message_title, message_details, message_date;
        public ImageView message_respond;
        /**
         * Set in onBindViewHolder, so it belongs to whichever message is currently bound to this
         * holder.
         */
        public String message_id;

        public MyViewHolder(View view) {
            super(view);
            message_from = view.findViewById(R.id.message_from);
            message_to = view.findViewById(R.id.message_to);
            message_title = view.findViewById(R.id.message_title);
            message_details = view.findViewById(R.id.message_details);
            message_date = view.findViewById(R.id.message_date);
            message_respond = view.findViewById(R.id.message_respond);

            message_respond.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The sender text passed on includes the "FROM: " prefix added in
                // onBindViewHolder.
                case R.id.message_respond:respond(message_id, message_from.getText().toString(),message_title.getText().toString() );
                    break;

            }

        }

    }
    private  void respond(String message_id, String message_from, String message_title){

    }
    private void view_message_record(String name, String message_json){

    }
    public  MessagesAdapter(Context context, List<Message> messagesList){
        this.context = context;   this.messagesList = messagesList;
        // Shares the caller's list object, so rows the caller adds appear after
        // notifyDataSetChanged while no filter is applied.
        this.messagesListFiltered = messagesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.message_list_row, parent, false);

        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Message message = messagesListFiltered.get(position);
        holder.message_title.setText(message.getM_title());
        holder.message_to.setText("TO: "+ message.getM_to());
        holder.message_from.setText("FROM: "+message.getM_from());
        holder.message_details.setText(message.getM_details());
        holder.message_date.setText(message.getM_dt());
        holder.message_id = message.getM_id();


    }
    @Override
    public int getItemCount() {
        return messagesListFiltered.size();
    }
    public interface MessagesAdapterListener {
        void onMessageSelected(Message message);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs performFiltering on a worker thread, so the result goes into a local
                // list; messagesListFiltered is only assigned in publishResults, on the UI thread.
                String charString = charSequence.toString();
                List<Message> result;
                // An empty query brings back the shared full list itself, so later additions by
                // the activity show again.
                if (charString.isEmpty()) {
                    result = messagesList;
                } else {
                    List<Message> filteredList = new ArrayList<>();
                    // Example: the query "ann" matches the recipient "ANNE", but it matches a
                    // title containing "Ann" only if the case agrees.
                    for (Message row : messagesList) {

                        // recipient matches case-insensitively; title, sender and details match case-sensitively
                        if (row.getM_to().toLowerCase().contains(charString.toLowerCase()) || row.getM_title().contains(charSequence) || row.getM_from().contains(charSequence)
                                || row.getM_details().contains(charSequence) ) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                messagesListFiltered = (ArrayList<Message>) filterResults.values;
                // Rebinds every visible row against the newly assigned list.
                notifyDataSetChanged();
            }
        };
    }

}
