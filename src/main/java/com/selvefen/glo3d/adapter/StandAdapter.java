/*
 * Shows a list of stands (turntables) in a RecyclerView. Each row has a radio button for the local
 * choice and a background tint for the server choice. When the adapter is editable, one footer row
 * follows the stand rows and forwards clicks to a listener. Each row's delete button asks for
 * confirmation, then sends the server-selection change and the delete to DbInteractor without
 * touching the list. The add, update and remove methods change the list and notify the view.
 * Selection changes made through the radio button are passed to IStandSelectedChange with the old
 * and new local selection.
 */
package com.selvefen.glo3d.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class StandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


	/**
	 * The caller's list is kept and edited in place, not copied; getItems hands the same list back
	 * out.
	 */
	private final ArrayList<StandPack> data;
	/**
	 * Adapter-wide flag, distinct from each pack's own isEditable. It adds the footer row and
	 * shows edit buttons.
	 */
	private final boolean isEditable;
	private final SaveManager mSaveMgr;


	/**
	 * Stand rows use the default type from super.getItemViewType, so the footer only needs a value
	 * that differs from it.
	 */
	private static final int TYPE_FOOTER = 1;
	private final Context mContext;
	/**
	 * May stay null; the footer click checks for that before calling it.
	 */
	private IStandFooterListener mStandFooterListener;
	private final IStandSelectedChange mStandSelectedChange;


	public StandAdapter( Context context, ArrayList<StandPack> standPacks, boolean isEditable, IStandSelectedChange standSelectedChangeListener ){

		this.mContext = context;
		this.data = standPacks;
		this.isEditable = isEditable;
		this.mSaveMgr = new SaveManager( context );
		this.mStandSelectedChange = standSelectedChangeListener;
	}




	public void setStandFooterListener( IStandFooterListener listener ){
		mStandFooterListener = listener;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int type ){

		LayoutInflater inflater = LayoutInflater.from( parent.getContext() );

		if( type == TYPE_FOOTER ){
			View view = inflater.inflate( R.layout.viewholder_stand_footer, parent, false );
			return new FooterViewHolder( view );
		}
		else {
			View view = inflater.inflate( R.layout.viewholder_stand, parent, false );
			return new StandViewHolder( view );
		}
	}


	/**
	 * Ids are positions, so an id follows the slot, not the stand in it.
	 */
	@Override
	public long getItemId( int position ){
		return position;
	}


	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ){

		// The footer has nothing to bind; its click listener is set once in its constructor.
		if( holder instanceof StandViewHolder )
			((StandViewHolder) holder).bind( data.get( position ) );

		else if( holder instanceof FooterViewHolder ){

		}
	}


	@Override
	public int getItemCount(){

		// When editable, the footer takes one extra slot after the data: 3 packs give 4 items,
		// with the footer at position 3.
		if( data == null )
			return 0;
		else
			return (data.size() + (isEditable ? 1 : 0));
	}


	@Override
	public int getItemViewType( int position ){

		// For footer view
		if( isEditable && position == data.size() )
			return TYPE_FOOTER;

		return super.getItemViewType( position );
	}





	public class FooterViewHolder extends RecyclerView.ViewHolder {

		public FooterViewHolder( View view ){
			super( view );

			view.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ){
					if( mStandFooterListener != null )
						mStandFooterListener.onStandsFooterClick();
				}
			} );
		}
	}





	public void addStand( StandPack pack ){

		data.add( pack );
		notifyItemInserted( getItemCount() - 1 );
	}


	public void updateStand( StandPack pack ){

		int index = data.indexOf( pack );
		data.set( index, pack );
		notifyItemChanged( index );
	}


	public void removeStand( StandPack pack ){

		// Finds the pack with equals; if it is not in the list, nothing changes and nothing is
		// notified.
		int idx = data.indexOf( pack );

		if( idx >= 0 ){
			data.remove( idx );
			notifyItemRangeRemoved( idx, 1 );
		}
	}





	/**
	 * Returns the first pack, in list order, with the local flag set, or null if none has it.
	 */
	public StandPack getSelectedStand(){

		for( StandPack pack : data ){
			if( pack.isLocalSelected )
				return pack;
		}

		return null;
	}


	/**
	 * Same scan as getSelectedStand but on isSelected, the server-side selection, which drives the
	 * row tint.
	 */
	public StandPack getServerSelectedStand(){

		for( StandPack pack : data ){
			if( pack.isSelected )
				return pack;
		}

		return null;
	}


	/**
	 * Counts packs whose own isEditable is set, whatever the adapter-wide flag.
	 */
	public int getUserStandCount(){

		int count = 0;

		for( StandPack pack : data ){
			if( pack.isEditable )
				count++;
		}

		return count;
	}





	public List<StandPack> getItems(){
		return data;
	}







	// ViewHolder ******************************************************************************************************************************

	public class StandViewHolder extends RecyclerView.ViewHolder {

		private final RadioButton rbSelectedStand;
		private final TextView tvDurationTime;
		private final TextView tvNewItemTag;

		private final Button btnMore;
		private final ImageButton btnDel;
		private final ImageButton btnEdit;
		private final View container;

		/**
		 * The pack this holder last bound; the listeners read it so a recycled row acts on its
		 * current stand.
		 */
		private StandPack mPack;




		public StandViewHolder( View view ){
			super( view );

			rbSelectedStand = (RadioButton) view.findViewById( R.id.rb_selected_stand );
			tvDurationTime = (TextView) view.findViewById( R.id.tv_duration_time );
			tvNewItemTag = (TextView) view.findViewById( R.id.tv_new_item_tag );

			btnMore = (Button) view.findViewById( R.id.btn_more );
			btnDel = (ImageButton) view.findViewById( R.id.img_btn_del );
			btnEdit = (ImageButton) view.findViewById( R.id.img_btn_edit );
			container = view.findViewById( R.id.root );
		}




		private void bind( final StandPack pack ){

			mPack = pack;

			// Reset buttons
			btnMore.setVisibility( View.GONE );
			btnDel.setVisibility( View.GONE );
			btnEdit.setVisibility( View.GONE );


			// The tint follows the server selection, while the radio button below follows the
			// local one.
			if( pack.isSelected )
				container.setBackgroundColor( ContextCompat.getColor( mContext, R.color.gray_ultra_light ) );
			else
				container.setBackgroundColor( ContextCompat.getColor( mContext, R.color.white ) );

			// Detaches the old listener first, so setChecked on a recycled row does not fire the
			// previous pack's selection logic.
			rbSelectedStand.setOnCheckedChangeListener( null );
			rbSelectedStand.setChecked( pack.isLocalSelected );
			rbSelectedStand.setText( pack.name );
			tvDurationTime.setText( pack.durationTime + " Sec" );
			tvNewItemTag.setVisibility( (pack.isNew) ? View.VISIBLE : View.GONE );


			// Update buttons visibility
			if( pack.isEditable && isEditable ){
				btnDel.setVisibility( View.VISIBLE );
				btnEdit.setVisibility( View.VISIBLE );
			}

			if( isEditable && !pack.isEditable ){
				btnDel.setVisibility( View.GONE );
				btnEdit.setVisibility( View.VISIBLE );
			}

			if( !pack.isEditable ){
				btnDel.setVisibility( View.GONE );
				btnEdit.setVisibility( View.GONE );
				btnMore.setVisibility( View.VISIBLE );
			}



			// Listeners
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick( View v ){

					if( v.getId() == R.id.img_btn_del ){

						DialogHelper.showAlertDialog( mContext, mContext.getString( R.string.turntable ), mContext.getString( R.string.del_turntable_question ), mContext.getString( R.string.yes ), mContext.getString( R.string.no ), new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick( MaterialDialog dialog, DialogAction which ){

								// Select the first stand instead
								if( mPack.isSelected ){
									// The first other stand, if any, becomes the server selection
									// before the delete.
									StandPack nextSel = data.get( 0 ) != mPack ? data.get( 0 ) : (data.size() > 1 ? data.get( 1 ) : null);
									if( nextSel != null ){
										nextSel.isSelected = true;
										DbInteractor.getInstance().addOrUpdateStand( nextSel );
									}
								}

								// Only the database is asked to delete; the adapter list changes
								// later, if the caller calls removeStand.
								DbInteractor.getInstance().deleteStand( mPack );
							}
						} );
					}

					else if( v.getId() == R.id.img_btn_edit )
						DialogHelper.showStandEditDialog( mContext, mPack );

					else if( v.getId() == R.id.btn_more )
						Utility.openUrl( mContext, pack.url );

				}
			};

			btnDel.setOnClickListener( listener );
			btnEdit.setOnClickListener( listener );
			btnMore.setOnClickListener( listener );




			// Radio button listener
			rbSelectedStand.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ){

					// Only checking acts here; unchecking is handled when the previously selected
					// row is cleared and rebound.
					if( !isChecked )
						return;

					StandPack oldStand = getSelectedStand();

					int index = data.indexOf( oldStand );

					if( index >= 0 ){
						// Clears the old local choice and rebinds that row so its radio button
						// unchecks.
						data.get( index ).isLocalSelected = false;
						notifyItemChanged( index );
					}

					index = data.indexOf( mPack );

					// Set selected
					mPack.isLocalSelected = !mPack.isLocalSelected;

					if( mStandSelectedChange != null )
						mStandSelectedChange.onSelectedStandChange( oldStand, getSelectedStand() );

				}
			} );
		}

	}






	// Interface ******************************************************************************************************************************

	public interface IStandFooterListener {

		/**
		 * Called when the footer row, present only in editable mode, is tapped.
		 */
		void onStandsFooterClick();
	}



	public interface IStandSelectedChange {

		void onSelectedStandChange( StandPack oldSelectedStand, StandPack newSelectedStand );
	}

}
