/*
 * Binds each playlist track to an inflated row showing title and description, and passes row
 * clicks and context-menu requests to the two listeners by adapter position. The playlist decides
 * both the row count and which row is current.
 */
package com.meldanor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track in bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int adapterPosition);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int adapterPosition);
	}

	/**
	 * Package-private, so other classes may read it directly; replacing it through setPlaylist
	 * also redraws every row.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override public int getItemCount()
	{
		// A null playlist shows zero rows, so onBindViewHolder is never called without a playlist.
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// The bold style only updates when a row is rebound, so a change of the current index
		// shows only after a refresh such as setPlaylist.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description is hidden with GONE, so the row collapses to the title
		// alone.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		ViewHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override public void onClick(View v)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
			// removed, and the listener receives it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
