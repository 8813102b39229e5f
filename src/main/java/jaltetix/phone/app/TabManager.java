/*
 * Connects a TabHost to fragments. Each tab gets an empty placeholder view, and when the selected
 * tab changes, a fresh fragment of that tab's class is added to the container and the previous one
 * is detached. addTab records a TabInfo per tag, and onTabChanged looks the tag up in that map.
 * After the first change, selecting tab 0 while AppConfig2.indexFirst is set opens the index page
 * activity and finishes the host activity.
 */
package jaltetix.phone.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

public final class TabManager implements TabHost.OnTabChangeListener {

					private final HashMap<String,TabInfo> tabInfos = new HashMap<String,TabInfo>();
					private final FragmentActivity activity;
					private final int containerId;
					private final TabHost tabHost;
					private String lastAddedTag;
					private String currentTabId = "null";
					/**
					 * The first onTabChanged, fired by TabHost when the first tab is added, skips
					 * the index-page redirect so the host activity is not finished at start.
					 */
					private boolean firstChangeDone = false;
					TabInfo currentInfo; 
					
	public TabManager(FragmentActivity activity, TabHost tabHost, int id) {
					this.activity = activity;
					this.tabHost = tabHost;
					this.containerId = id;
					this.tabHost.setOnTabChangedListener(this);
	}

	public final void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
					// The real content lives in fragments, so TabHost only gets a zero-size blank
					// view for each tab.
					tabSpec.setContent(new EmptyTabContentFactory(activity));
					String tag = tabSpec.getTag();
					lastAddedTag = tag;
					TabInfo info = new TabInfo(tag, clss, args);
					// Detach a fragment already present for this tag.
					info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
					// commitAllowingStateLoss lets this transaction run even after the activity's
					// state has been saved.
					if (info.fragment != null && !info.fragment.isDetached()) {
									FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
									ft.detach(info.fragment);
									ft.commitAllowingStateLoss();
					}
					tabInfos.put(tag, info);
					tabHost.addTab(tabSpec);	
	}

		         @Override
		         public final void onTabChanged(String tabId) {
		        	 AppConfig.logDebug(tabHost.getCurrentTab()+",onTabChanged!!!!!!!!!!!!!!");
					TabInfo newTab = tabInfos.get(tabId);
					if ( ! lastAddedTag.equals(newTab) ) { // clear the back stack
						for ( int i = 0 ; i < activity.getSupportFragmentManager().getBackStackEntryCount() ; ++i ) {
							activity.getSupportFragmentManager().popBackStack();
						}
						
					}
					
		            int current  = tabHost.getCurrentTab();
		            if ( firstChangeDone == true ) {
		            	// indexFirst is a Boolean and is unboxed here, so it must be set before
		            	// any later tab change reaches this check.
		            	if( AppConfig2.getInstance().indexFirst && (current==0) ) {
		            		// back to the index page
		            		Class<?> indexPage = IndexPage.class;
		            		try {
								// The class named in AppConfig.indexPageClass replaces the
								// IndexPage default; if it cannot be found, IndexPage is used.
								indexPage = Class.forName(AppConfig.indexPageClass);
							} catch (ClassNotFoundException e) {
								AppConfig.logDebug("error @ getting index page class ("+AppConfig.indexPageClass+"):"+e.getLocalizedMessage());
							}
			                Intent intent = new Intent();
			                intent.setClass(activity , indexPage);
			                activity.startActivity(intent);            	
			                activity.finish();
		            	}
		            } else {
		            	firstChangeDone = true;
		            }
					// Runs only when the tab really changed; newTab is null for a tag that was
					// never added, and then the old fragment is only detached.
					if ( currentInfo != newTab) {
		                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
						
						if (currentInfo !=null && currentInfo.fragment != null) {
							ft.detach(currentInfo.fragment);
						}
						
						if (newTab != null) {
							// A new fragment is created on every switch, so a tab does not keep
							// the state of its earlier fragment.
							newTab.fragment = Fragment.instantiate(activity,
									newTab.fragmentClass.getName(), newTab.args);
							ft.add(containerId, newTab.fragment, newTab.tag);
							if (newTab.fragment != null) {		
								ft.replace(containerId, newTab.fragment);
								ft.attach(newTab.fragment);			
							}
						}
						currentInfo = newTab; 
						ft.commitAllowingStateLoss();
						// Runs the transaction now so the new fragment is in place before this
						// method returns.
						activity.getSupportFragmentManager().executePendingTransactions(); 
					}
					currentTabId=tabId;
		}

		static final class TabInfo {
						final String tag;
						final Class<?> fragmentClass;
						final Bundle args;
						Fragment fragment;
						TabInfo(String tag, Class<?> aClass, Bundle args) {
										this.tag = tag;
										this.fragmentClass = aClass;
										this.args = args;
						}
		}

		static final class EmptyTabContentFactory implements TabHost.TabContentFactory {
						private final Context context;

						public EmptyTabContentFactory(Context context) {
										this.context = context;
						}

						@Override
						public final View createTabContent(String tag) {
										View v = new View(context);  
										v.setMinimumWidth(0);
										v.setMinimumHeight(0);
										return v;
						}
		}
}
