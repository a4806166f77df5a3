package com.weldero.mobile.android.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;
import com.weldero.mobile.android.models.Sessions;

/**
 * RecyclerView adapter that shows the sessions list of a ConcurrentSessionActivity.
 * The activity is passed on to each SessionsViewHolder.
 **/
public class ConcurrentSessionsAdapter extends RecyclerView.Adapter<SessionsViewHolder> {

    /**
     * The list is read from the activity on every call, so the count and the bound items always
     * follow the activity's current list.
     */
    private ConcurrentSessionActivity activity;

    public ConcurrentSessionsAdapter(ConcurrentSessionActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public SessionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // inflate the session card view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.concurrent_session_card_view, parent, false);
        // Each holder keeps the activity so its terminate button can reach the server controller
        // and the sessions list.
        return new SessionsViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(SessionsViewHolder holder, int position) {

        // Items are read as Sessions; any other element type throws a ClassCastException here.
        Sessions currentSession = activity.getSessionsList().get(position);
        holder.bind(currentSession, position);
    }

    @Override
    public int getItemCount() {
        return activity.getSessionsList().size();
    }
}
