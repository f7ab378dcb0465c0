/*
 * Builds a view with two tabs, holding the start and stop time pickers respectively, and returns
 * no view when there is no container to place it in.
 */
package com.pelvalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.pelvalix.app.R;

public class ChooseTimeFragment extends BaseFragment {

	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // attachToRoot is false, so the fragment manager adds the view to the container
	        // itself.
	        View view = inflater.inflate(R.layout.choose_time, container, false);

	        // With no container the fragment has no UI, and the inflated view is discarded.
	        if (container == null) {
	            return null;
	        }else {
	        	TabHost host = (TabHost) view.findViewById(R.id.tabHost);
	            host.setup();
	            
	            //start time
	            TabHost.TabSpec tab1 = host.newTabSpec(getString(R.string.interval_start_caption));
	            tab1.setContent(R.id.tpStart);
	            tab1.setIndicator(getString(R.string.interval_start_caption));
	            host.addTab(tab1);
	            
	            //stop time
	            TabHost.TabSpec tab2 = host.newTabSpec(getString(R.string.interval_stop_caption));
	            tab2.setContent(R.id.tpStop);
	            tab2.setIndicator(getString(R.string.interval_stop_caption));
	            host.addTab(tab2);
	        }
	        return view;
	    }
}
