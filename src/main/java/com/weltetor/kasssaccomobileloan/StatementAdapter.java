/*
 * Feeds a list of ClientStatement rows to a RecyclerView: each row inflates client_statement_row
 * and shows the statement's date, transaction type and debit value.
 */
package com.weltetor.kasssaccomobileloan;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class StatementAdapter extends RecyclerView.Adapter<StatementAdapter.MyViewHolder>
{
    /**
     * Stored as given, not copied. It is read on every bind and count, so changes to it show only
     * after a notify call on the adapter.
     */
    private List<ClientStatement> statementList;
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView trantype,ctdate,debit,credit;
        public MyViewHolder(View view)
        {
            super(view);
            ctdate = view.findViewById(R.id.ct_date);
            trantype = view.findViewById(R.id.ct_trantype);
            // The debit text goes into the view with id ct_amount.
            debit = view.findViewById(R.id.ct_amount);
        }
    }
    public StatementAdapter(List<ClientStatement> stList)
    {
        this.statementList=stList;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.client_statement_row,parent,false);
        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // position runs from 0 to getItemCount()-1, which is the list size minus one.
        ClientStatement clientStatement =statementList.get(position);
        holder.ctdate.setText(clientStatement.getCtdate());
        holder.trantype.setText(clientStatement.getTrantype());
        holder.debit.setText(clientStatement.getDebit());

    }
    @Override
    public int getItemCount() {
        return statementList.size();
    }
}
