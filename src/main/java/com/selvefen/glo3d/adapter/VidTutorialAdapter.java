/*
 * Shows video tutorials in a RecyclerView, one row per pack with title, subtitle and a thumbnail.
 * Glide loads the thumbnail from a URL built from the pack's videoId. Tapping a row passes the
 * pack bound to it to OnVideoSelectedListener. The add, update, remove and clear methods edit the
 * caller's list in place and notify the view of each change.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.VidYoutubePack;

import java.util.ArrayList;

public class VidTutorialAdapter extends RecyclerView.Adapter<VidTutorialAdapter.ViewHolder> {


	private final Context mContext;
	private final ArrayList<VidYoutubePack>           data;
	/**
	 * May be null; onClick checks before calling it.
	 */
	private final OnVideoSelectedListener mOnVideoSelectedListener;




	public VidTutorialAdapter( Context context, ArrayList<VidYoutubePack> videoPacks, OnVideoSelectedListener onVideoSelectedListener ){

		this.mContext = context;
		this.data = videoPacks;
		this.mOnVideoSelectedListener = onVideoSelectedListener;
	}




	public void add( VidYoutubePack pack ){

		data.add( pack );
		notifyItemInserted( data.size() - 1 );
	}


	/**
	 * Returns the pack's index found by equals, or -1 when it is absent, in which case nothing is
	 * changed or notified.
	 */
	public int update( VidYoutubePack pack ){

		int index = data.indexOf( pack );

		if( index >= 0 ){
			data.set( index, pack );
			notifyItemChanged( index );
		}

		return index;
	}


	public void remove( VidYoutubePack pack ){

		int index = data.indexOf( pack );
		data.remove( index );
		notifyItemRangeRemoved( index, 1 );
	}


	public void clear(){

		data.clear();
		// Every row is gone, so the whole set is refreshed, not single positions.
		notifyDataSetChanged();
	}





	@Override
	public VidTutorialAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ){

		LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
		View view = inflater.inflate( R.layout.viewholder_totrial, parent, false );

		return new VidTutorialAdapter.ViewHolder( view );
	}


	@Override
	public void onBindViewHolder( VidTutorialAdapter.ViewHolder holder, int position ){
		holder.bind( position );
	}


	@Override
	public int getItemCount(){
		return data.size();
	}


	/**
	 * Ids are the positions themselves, not tied to the video.
	 */
	@Override
	public long getItemId( int position ){
		return position;
	}





	// ViewHolder ******************************************************************************************************************************


	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


		private final TextView tvTitle;
		private final TextView tvSubTitle;
		private final ImageView ivThumb;

		/**
		 * Remembered at bind time so a tap on a recycled holder reports the video it shows now.
		 */
		private VidYoutubePack mVidYoutubePack;



		public ViewHolder( View view ){
			super( view );

			ivThumb = view.findViewById( R.id.iv_thumbnail );
			tvTitle = view.findViewById( R.id.tv_title );
			tvSubTitle = view.findViewById( R.id.tv_sub_title );
		}



		private void bind( int position ){

			mVidYoutubePack = data.get( position );

			tvTitle.setText( mVidYoutubePack.title );
			tvSubTitle.setText( mVidYoutubePack.subTitle );

			Glide.with( mContext )
				.load( VidYoutubePack.getYouTubeThumbUrl( mVidYoutubePack.videoId ) )
				.into( ivThumb );

			// Set on every bind; the handler reads the field above, so the same listener object
			// serves every video this holder shows.
			itemView.setOnClickListener( this );
		}




		@Override
		public void onClick( View v ){

			if( mOnVideoSelectedListener != null )
				mOnVideoSelectedListener.onVideoSelected( mVidYoutubePack );
		}
	}






	// Interface ******************************************************************************************************************************

	public interface OnVideoSelectedListener{

		void onVideoSelected( VidYoutubePack selectedVidPack );
	}
}
