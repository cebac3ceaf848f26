/*
 * Shows a paged, pull-to-refresh list of feed posts for the category whose index arrives in the
 * CATEGORY_NUMBER argument. onCreateView opens a progress dialog and asks IntentLauncher for a
 * page. The HTTP callback parses the JSON array and passes it to showListViewWith, which builds
 * the adapter on the first load and later appends a page or, after a pull-to-refresh, replaces the
 * items. Several fields link these steps: pagined is the next page to ask for, loading stops
 * overlapping requests from onScroll, initialized marks that the adapter and footer exist, and
 * frompulltorefresh marks a replacing load. Tapping a row opens InternalFeedView with that post's
 * fields as extras.
 */
package com.zendatia.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFeedHandle extends Fragment {
	/**
	 * Argument key whose int value does two jobs: it is an index into category_array for the
	 * title, and it picks the URL slug in getNewFeedsJson.
	 */
	public static final String CATEGORY_NUMBER = "category_number";
	ProgressDialog dialog;
	public PullToRefreshListView listViewPull;
	ListView listview;
	TextView label;
	ArrayList<FeedsObject> feed_details;
	FeedsListAdapter adapter;
	/**
	 * Becomes true once showListViewWith has built the adapter and footer, and stays true across
	 * rotation because the instance is retained.
	 */
	Boolean initialized = false;
	/**
	 * True from the start of a request until its page is shown or it fails; onScroll only starts a
	 * request while this is false.
	 */
	Boolean loading = false;
	View footerView;
	/**
	 * Next page number to ask for. It is post-incremented when the URL is built, decremented on
	 * error and reset to 1 by pull-to-refresh.
	 */
	int pagined = 1;
	Boolean frompulltorefresh = false;
	private String[] mCategoryTitles;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mCategoryTitles = getResources().getStringArray(R.array.category_array);
		View rootView = inflater.inflate(R.layout.feeds_list, container, false);
        listViewPull = (PullToRefreshListView) rootView.findViewById(R.id.feedsListView);
        label = (TextView) rootView.findViewById(R.id.label_category);
        if (initialized) {
        	// A rotation gives the retained instance a new view: the loaded list is set on it again.
        	listview = listViewPull;
        	footerView = inflater.inflate(R.layout.list_footer, null, false);
        	listview.addFooterView(footerView);
        	listview.setAdapter(adapter);
        }
      
        dialog = ProgressDialog.show(this.getActivity(), "", "Carregando...", true);
        dialog.show();
        // An index outside category_array makes the next line throw
        // ArrayIndexOutOfBoundsException.
        int i = getArguments().getInt(CATEGORY_NUMBER);
        String labelcategory = mCategoryTitles[i];
        IntentLauncher launcher = new IntentLauncher();
        launcher.getNewFeedsJson(i,labelcategory);
        // Keeps the fields across configuration changes, which is what the initialized branch
        // above depends on.
        setRetainInstance(true);
        return rootView;
    }
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(getActivity()).activityStart(getActivity()); 
    }
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new dialog is created on each onCreateView, so the current one is closed along with
        // its view.
        dialog.dismiss();
    }
	
	 
		/**
		 * Turns each array element into a FeedsObject, with thumbnail and appthumb taken from the
		 * first entry of their arrays. An element with a missing key or an empty thumbnail array
		 * throws JSONException, is logged and skipped, and the other elements are still returned.
		 */
		private ArrayList<FeedsObject> getListData(JSONArray jarray) {
			
			ArrayList<FeedsObject> results = new ArrayList<FeedsObject>();
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jobj;
				try {
					jobj = jarray.getJSONObject (i);
					FeedsObject newsData = new FeedsObject();
					newsData.setTitle(jobj.get("title").toString());
					newsData.setDate(jobj.get("date").toString());
					newsData.setContent(jobj.get("content").toString());
					newsData.setExcerpt(jobj.get("excerpt").toString());
					newsData.setPermalink(jobj.get("permalink").toString());
					newsData.setThumbnail(jobj.getJSONArray("thumbnail").get(0).toString());
					newsData.setAppthumb(jobj.getJSONArray("appthumb").get(0).toString());
					newsData.setVideo(jobj.get("video").toString());

					
					results.add(newsData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return results;
		}
		
		public class IntentLauncher {
			/**
			 * Sets loading before the request, so scrolling cannot start a second one. Id 0 asks
			 * for the general feed. Ids 1 to 5 map to slugs, and any other positive id falls back
			 * to the "ufc" slug.
			 */
			public void getNewFeedsJson(int id,String labelcategory) {
				loading = true;
				AndroidHttpClient httpClient = new AndroidHttpClient(getString(R.string.app_server));
				httpClient.setConnectionTimeout(5000);
				String url, category;
				category = new String();
				
					switch (id) {
					case 1:
						category = "ufc";
						break;
					case 2:
						category = "mma-feminino";
						break;
					case 3:
						category = "jungle-fight";
						break;
					case 4:
						category = "strikeforce";
						break;
					case 5:
						category = "the-ultimate-fighter";
						break;
					default:
						category = "ufc";
					}
				label.setText(labelcategory);
				
				if (id > 0) {
					// For example, id 2 with pagined 3 gives
					// "/category/mma/mma-feminino/feed/json/?paged=3" and leaves pagined at 4.
					url = "/category/mma/" + category + "/feed/json/?paged=" + pagined ++;
				} else {
					url = "/feed/json/?paged=" + pagined ++;
				}
				
				httpClient.post(url, null, new AsyncCallback() {
					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						// The reply can arrive after the fragment is detached, and building an
						// AlertDialog needs an activity.
						if (getActivity() == null) {
							return;
						}
						// The failed page is asked again on the next scroll.
						loading = false;
						pagined--;
						dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Um erro acorreu. Por favor tente novamente.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						// Also stops a pull-to-refresh spinner if that request failed.
						listViewPull.onRefreshComplete();
					}

					@Override
					public void onComplete(HttpResponse httpResponse) {
						
						try {
							// A 500 is taken to mean the feed has no more pages. The body is still
							// parsed, and if it is not a JSON array, loading stays true and
							// scrolling stops asking for more. Any other reply that is not a
							// page, or a 500 for the first page, is an error.
							if (httpResponse.getStatus() == 500) {
								// No more pages: remove the "loading" footer
								listview.removeFooterView(footerView);
							}
							
							// A body that is not a JSON array throws here and goes to the catch
							// below.
							JSONArray jarray = new JSONArray(httpResponse.getBodyAsString());
							showListViewWith(jarray);
							loading = false;
						} catch (Exception e) {
							e.printStackTrace();
							if (httpResponse.getStatus() != 500 || !initialized) {
								onError(e);
							} else {
								dialog.dismiss();
							}
						}
					}
				});
			}
		}
		
		/**
		 * Listeners are set again on every call and replace the earlier ones. The item list is
		 * shared with the adapter, so changing it and calling notifyDataSetChanged redraws the
		 * rows.
		 */
		public void showListViewWith(JSONArray jarray) {
			if (!this.initialized) {
				this.feed_details = this.getListData(jarray);
				this.adapter = new FeedsListAdapter(getActivity(), this.feed_details);
				// This is the same view as listViewPull, found by the same id.
				this.listview = (ListView) getView().findViewById(R.id.feedsListView);
				
				// Inflate the "loading" item
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.footerView = inflater.inflate(R.layout.list_footer, null, false);
				this.listview.addFooterView(footerView);
				this.listview.setAdapter(this.adapter);
				this.initialized = true;
				
			} else {
				if (frompulltorefresh == false) {
					// A scroll load adds the next page after the items already shown.
					this.feed_details.addAll(this.getListData(jarray));
				} else {
					// A refresh restarted at page 1, so the old items are dropped before the new
					// first page is added.
					this.feed_details.clear();
					this.feed_details.addAll(this.getListData(jarray));
					
				}
				this.adapter.notifyDataSetChanged();
				if (frompulltorefresh == true) {
					// Hides the pull-to-refresh header spinner, and the flag is cleared so later
					// scroll pages append again.
					listViewPull.onRefreshComplete();
					frompulltorefresh = false;
				}
				
			}
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {     
			     @Override
			     public void onItemClick(AdapterView<?>a, View v, int position, long id) {
			    	 
			    	 
			         // Row positions count the pull-to-refresh header. The header and the footer
			         // open nothing.
			         position -= listview.getHeaderViewsCount();
			         if (position < 0 || position >= feed_details.size()) {
			        	 return;
			         }
			         // The category title goes to the detail screen as well.
			         String category = mCategoryTitles[getArguments().getInt(CATEGORY_NUMBER)];
			    	 Intent intent = new Intent(getActivity(), InternalFeedView.class);
				     intent.putExtra("feedcategory", category);
				     intent.putExtra("feedurl", feed_details.get(position).getPermalink().toString());
				     intent.putExtra("title", feed_details.get(position).getTitle().toString());
				     intent.putExtra("date", feed_details.get(position).getDate().toString());
				     intent.putExtra("content", feed_details.get(position).getContent().toString());
				     intent.putExtra("excerpt", feed_details.get(position).getExcerpt().toString());
				     intent.putExtra("appthumb", feed_details.get(position).getAppthumb().toString());
				     intent.putExtra("video", feed_details.get(position).getVideo().toString());
				     getActivity().startActivity(intent);
			     }
			});
			
	
			this.listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
						
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						
		            // For example, with firstVisibleItem 10 and visibleItemCount 6 against
		            // totalItemCount 16, the last row is on screen and the next page is loaded.
		            // The total includes the header and footer rows.
		            int lastInScreen = firstVisibleItem + visibleItemCount;
		            // onScroll fires many times while the list sits at the bottom, and the loading
		            // check lets only the first of them start a request.
		            if((lastInScreen == totalItemCount) && !(loading)){
		               //Load more Data
		            	IntentLauncher launcher = new IntentLauncher();
		                
		            	int i = getArguments().getInt(CATEGORY_NUMBER);
		    	        String labelcategory = mCategoryTitles[getArguments().getInt(CATEGORY_NUMBER)];
		                
		    	        launcher.getNewFeedsJson(i,labelcategory);
		                
		            }
				}
			});
			// Closes the dialog for both the first load and later pages.
			dialog.dismiss();
			
			listViewPull.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

	    	    @Override
	    	    public void onRefresh() {
	    	    	// The reply follows the normal path, and showListViewWith sees this flag and
	    	    	// replaces the items instead of appending.
	    	    	frompulltorefresh = true;
	    	    	pagined = 1;
	    	    	IntentLauncher launcher = new IntentLauncher();
	                
	            	int i = getArguments().getInt(CATEGORY_NUMBER);
	    	        String labelcategory = mCategoryTitles[getArguments().getInt(CATEGORY_NUMBER)];
	                
	    	        launcher.getNewFeedsJson(i,labelcategory);
	    	   
	    	    }
	    	});
		}
		
		
}
