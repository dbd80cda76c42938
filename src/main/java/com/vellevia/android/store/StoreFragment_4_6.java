/*
 * Shows the store's categories as a list whose rows are loaded off the main thread by an
 * AsyncTaskLoader. onViewCreated starts loader id 0 and installs the adapter. The loader's
 * background step takes the categories cached in StaticTools, or fetches them through DataHandler,
 * and turns them into row models with RowFactory. onLoadFinished then replaces the adapter
 * contents, and onPostUpdate chooses between the list, the progress spinner and the no-connection
 * image. The adapter hands every row view to RowFactory.getView.
 */
package com.vellevia.android.store;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetCategoriesResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A list fragment showing a list of Store items.
 */
public class StoreFragment_4_6 extends android.app.ListFragment implements LoaderManager.LoaderCallbacks<List<RowModelIf>> {

		
	/**
	 * Switches visibility of the list and the android.R.id.progress view directly, using INVISIBLE
	 * so the hidden one keeps its layout space.
	 */
	@Override
	public void setListShown(boolean bShown) {
	    if (bShown) {
	        getListView().setVisibility(View.VISIBLE);
	        getView().findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
	    } else {
	        getListView().setVisibility(View.INVISIBLE);
	        getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout must contain the list, android.R.id.progress and R.id.empty_screen,
		// because setListShown and onPostUpdate look them up by id.
		return inflater.inflate(R.layout.v4_6_list_fragment_with_empty_state, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Id 0 is the only loader id used here; onCreateLoader ignores the id and builds a
		// FragmentLoader.
		getLoaderManager().initLoader(0, savedInstanceState, this);
		
		// A transparent divider and selector remove row separators and the pressed highlight, so
		// rows draw their own look.
		getListView().setDivider(new ColorDrawable(0x00000000));
		getListView().setDrawSelectorOnTop(false);	
		getListView().setSelector(android.R.color.transparent);
		
        // A new adapter is made only when the current one is not a FragmentListAdapter, so one set
        // earlier is kept; the list then stays hidden behind the progress view until onPostUpdate
        // finds rows.
        if (!FragmentListAdapter.class.isInstance(getListAdapter())) {

            // Create an empty adapter we will use to display the loaded data.
            setListAdapter(new FragmentListAdapter(getActivity()));

            LoaderManager lm = getLoaderManager();
            Loader<List<RowModelIf>> loader = lm.getLoader(0);

            // When a loader with id 0 already exists, initLoader reuses it, and if it already
            // holds a result it delivers that result to onLoadFinished.
            if (loader != null) {
                lm.initLoader(0, savedInstanceState, this);
            }          
            setListShown(false);
        }
	}
	
	protected void onPostUpdate() {
		// Set empty screen.
        ImageView emptyView = (ImageView) getView().findViewById(R.id.empty_screen);
        // With an empty adapter, the no-connection image replaces the spinner only when offline;
        // while online the spinner stays. With rows, the image is hidden and the list is shown.
        if (getListAdapter().isEmpty()) {
            if (!ConnectivityReceiver.isConnected()) {
				emptyView.setVisibility(View.VISIBLE);
				getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
                
				emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
				
				UiUtils.fixViewSize(emptyView, 561, 311);
				
				getView().findViewById(R.layout.v3_no_internet_connection).setVisibility(View.GONE);
            }
        } else {
        	emptyView.setVisibility(View.GONE);
        	setListShown(true);
        }		
	}
	private static class FragmentLoader extends AsyncTaskLoader<List<RowModelIf>> {
		
		public FragmentLoader(Context context) {			
			super(context);
		}
		
		@Override
		public List<RowModelIf> loadInBackground() {						
			// The stored credentials are needed only when StaticTools holds no cached categories.
			String uId = VelleviaSharedPreferences.getUId(getContext());
			String accessToken = VelleviaSharedPreferences.getAccessToken(getContext());
			List<RowModelIf> rows = Collections.emptyList();
			
			try {
				// The cached categories win; otherwise they are fetched with the stored id and
				// token.
				GetCategoriesResponse response = StaticTools.getCategories() != null ? StaticTools.getCategories() : DataHandler.wb_getCategories(uId, accessToken, true);
				// A null response gives an empty list, and on either caught exception rows keeps
				// its empty starting value, so onLoadFinished gets an empty list and onPostUpdate
				// shows the empty state.
				rows = response == null ? Collections.<RowModelIf>emptyList() : RowFactory.toGUIModelStore(response.getCategories(), true);
			} catch (IOException e) {
            	if(Logger.LOG){
            		Logger.report(getClass(),"loadInBackground", e);
            	}
            	
            	BugHandler.sendException(e);		            		
			} catch (BusinessException e) {
            	if(Logger.LOG){
            		Logger.report(getClass(),"loadInBackground", e);
            	}
            	
            	BugHandler.sendException(e);	
			}						
			
			return rows;
		}
		
		/**
		 * Starts a load as soon as the loader is started.
		 */
		@Override 
		protected void onStartLoading() {
			super.onStartLoading();
			// Nothing is cached in the loader itself, so every start forces a fresh background
			// load.
			forceLoad();  //Causes an asynchronous load to be performed
		}
		
		/**
		 * Handles a request to stop the Loader.
		 */
		@Override 
		protected void onStopLoading() {
			super.onStopLoading();
			cancelLoad();  // Attempts to cancel the current load task
		}	
	}
    @Override
    public Loader<List<RowModelIf>> onCreateLoader(int id, Bundle args) {
        return new FragmentLoader(getActivity());
    }
    
    @Override
    public void onLoadFinished(Loader<List<RowModelIf>> loader, List<RowModelIf> data) {
    	// The adapter is cleared before the new rows are added, so rows are replaced rather than
    	// appended; onPostUpdate runs either way to refresh the empty state.
    	if(data != null){            	            
            ((FragmentListAdapter) getListAdapter()).clear();
            ((FragmentListAdapter) getListAdapter()).addAll(data);
            ((FragmentListAdapter) getListAdapter()).notifyDataSetChanged();
            
    	}
    	onPostUpdate();    	    	        
    }
    
    @Override
    public void onLoaderReset(Loader<List<RowModelIf>> loader) {
        ((FragmentListAdapter) getListAdapter()).clear();
        ((FragmentListAdapter) getListAdapter()).notifyDataSetChanged();
        
        try {
            if (getListView() != null) getListView().invalidateViews();
        } catch (Exception e) {}
             
        // Restarting id 0 with null args makes onCreateLoader build a new FragmentLoader and load
        // again.
        getLoaderManager().restartLoader(0, null, this);		        
	}
    
    private static class FragmentListAdapter extends ArrayAdapter<RowModelIf> {
    	
    	public FragmentListAdapter(Context context) {
            // getView is overridden, so rows are built by RowFactory rather than from this
            // resource id.
            super(context, android.R.id.text1);
        }
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		final RowModelIf model = this.getItem(position);    		
			// RowFactory picks the row view from the model and may reuse convertView.
			return RowFactory.getView(model, getContext(), position, convertView, parent);
		}
    }
}
