/*
 * Shows the selectable values for one user field of an entry being edited, and writes the chosen
 * value back into the shared DetailEntryFragment.listEntryValuesShow list at the index passed in
 * the fragment bundle. The view is built in order: initControl wires the widgets, fillData sets
 * the captions, and setAdapter loads the values from the local database. Typed text filters the
 * list locally, while a click routed through the adapter starts an online search in SearchData;
 * when it finishes, the list is reloaded from the database and the filter is applied again.
 * selectionMode records which of these paths the user took, and it is reported when a value is
 * picked.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.adapters.UserFieldValueAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.UserFieldListActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.SearchValidation;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.DetailHeader;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserFieldListFragment extends BaseFragment {
    public static final String TAG = "UserFieldListFragment";
    private static final String F_USER_FIELD = "user_field";
    public static final String F_USER_FIELD_UPDATED = "user_field_updated";

    private SearchData userFieldValueListSearcher = null;

    private List<UserFieldValue> listUserfield = null;
    private ListView lvUF;
    private TextView tvCaption = null;
    private TextView tvCaptionConst;
    private TextView tvUdfListcaption = null;
    private Button btnFind;
    private EditText edFind;

    private String filterVal;
    /**
     * Becomes "Local search" or "Online search" and is sent to analytics when an item is selected.
     */
    private String selectionMode = "Without searching";

    private UserFieldValueAdapter udfAdapter;

    private DetailHeader detailHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userfieldlist_fragment, container, false);

        // The layout is inflated before this check, but with no container the fragment returns no
        // view and skips all setup, including the translation listener.
        if (container == null) {
            return null;
        } else {
            initControl(view);
            Utils.enableActionBarAddIcon(getActivity(), false);

            fillData();
            setAdapter();
            // Registered here and removed in onDestroyView, so the listener only lives as long as
            // the view.
            TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
        super.onDestroyView();
    }


    private List<UserFieldValue> getDataForAdapter(int position) {
        List<UserFieldValue> list = null;
        // Returns null when the shared list is absent, and setAdapter then swaps in an empty list.
        if (DetailEntryFragment.listEntryValuesShow == null) {
            return null;
        }

        // The entry is looked up at the bundle position from getUfPositionFormEntry.
        UserFieldValue value = DetailEntryFragment.listEntryValuesShow.get(getUfPositionFormEntry());
        UserField uf = value.getUserField();
        try {
            // A user field that is not a default list loads its values by pid. Otherwise values
            // are loaded by level, taken from the user field or, when there is no user field, from
            // the value itself.
            if (uf != null && !uf.isDefaultList()) {
                list = DatabaseHelper.getHelper().getUserFieldValueDAO().getUserFieldValuesListBy(uf.getPid());
            } else {
                list = DatabaseHelper.getHelper().getUserFieldValueDAO().getUserFieldValueList(uf != null ? uf.getLevel() : value.getLevel());
            }
        } catch (SQLException e) {
            // Database errors are logged and leave the result null.
            Logger.getLogger().error(TAG, e);
        }
        return list;
    }

    private void setAdapter() {
        int userFieldPosition = getUfPositionFormEntry();
        // The bundle position defaults to 0, so this branch runs unless -1 was stored explicitly.
        if (userFieldPosition != -1) {
            listUserfield = getDataForAdapter(userFieldPosition);
        }
        if (listUserfield == null) {
            listUserfield = new ArrayList<UserFieldValue>();
        }
        // The adapter receives a copy of the list.
        udfAdapter = new UserFieldValueAdapter(getActivity(), new ArrayList<>(listUserfield), onItemClickListener);
        lvUF.setAdapter(udfAdapter);
    }

    private int getUfPositionFormEntry() {
        // Defaults to 0 when the caller put no position into the bundle.
        return getBundle().getInt("userfieldposition", 0);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            changeUserFieldValue(parent, position);
            // Clears the saved search text so that a later opening starts with an empty box.
            getBundle().putString(F_USER_FIELD, "");

            Analytics.trackEntry("Select User Field", selectionMode);
            // In dual-panel mode this fragment sits over the detail fragment. The detail fragment
            // is refreshed and shown again, then this fragment is popped and removed. In
            // single-panel mode the hosting activity is simply finished.
            if (isDualPanel()) {
                DetailEntryFragment fragment = (DetailEntryFragment) getFragmentManager().findFragmentByTag("DetailEntryFragment");
                fragment.refresh();
                fragment.getView().setVisibility(View.VISIBLE);
                fragment.getView().setEnabled(true);
                getFragmentManager().popBackStack();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(UserFieldListFragment.this);
                ft.commit();
            } else {
                getActivity().finish();
            }

        }
    };

    private void changeUserFieldValue(AdapterView<?> parent, int position) {
        int userFieldPosition = getUfPositionFormEntry();
        // The list view hands back the adapter item the user tapped.
        UserFieldValue newValue = (UserFieldValue) parent.getItemAtPosition(position);
        UserFieldValue oldValue = DetailEntryFragment.listEntryValuesShow.get(userFieldPosition);
        // The new value takes over the old entry's user field, so the slot still belongs to the
        // same field after the swap.
        newValue.setUserField(oldValue.getUserField());
        newValue.setChildrenCleared(false);
        newValue.setCleared(false);

        // Removing and then adding at the same index replaces the element and keeps the positions
        // of the other entries.
        DetailEntryFragment.listEntryValuesShow.remove(userFieldPosition);
        DetailEntryFragment.listEntryValuesShow.add(userFieldPosition, newValue);
    }

    private void fillData() {
        int userFieldPosition = getUfPositionFormEntry();
        if (DetailEntryFragment.listEntryValuesShow != null) {
            UserFieldValue ufVal = DetailEntryFragment.listEntryValuesShow.get(userFieldPosition);
            String userCaption = UserFieldValue.getCaption(ufVal);
            // With no caption the headers keep their current text. For a caption such as
            // "Project", the list header reads "Project " followed by the translated list caption
            // and a colon.
            if (userCaption != null) {
                tvCaption.setText(userCaption);
                tvUdfListcaption.setText(String.format("%s %s:", userCaption, TranslationsManager.getInstance().getTString(TranslationCaptions.USERFIELD_VALUE_LIST_CAPTION)));
                tvCaptionConst.setText(String.format("%s %s", userCaption, TranslationsManager.getInstance().getTString(TranslationCaptions.USERS_CAPTION)));
            }
        }
    }

    /**
     * Given to the adapter rather than the list view. Each click it delivers starts an online
     * search with the current filter text.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            searchUFOnline();

        }
    };


    private void doFilter(String val) {
        if (udfAdapter != null) {
            // The check reads the edit box, not val, so an empty box leaves the current list
            // unfiltered even if val is not empty.
            if (!edFind.getText().toString().isEmpty())
                udfAdapter.getFilter().filter(val);
        }
    }

    @Override
    public void onPause() {
        // Turns the add icon back on, which onCreateView switched off while this list is showing.
        Utils.enableActionBarAddIcon(getActivity(), true);
        Utils.setFocus(edFind, getActivity());
        super.onPause();
    }


    @Override
    public void onDestroy() {
        Utils.enableActionBarAddIcon(getActivity(), true);
        // Clears the saved search text, as the item click does.
        getBundle().putString(F_USER_FIELD, "");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeOrientationDesign(newConfig.orientation);
    }

    private void changeOrientationDesign(int orientation) {
        // -1 is a sentinel meaning the caller has no orientation, so the current configuration is
        // read instead.
        if (orientation == -1) {
            orientation = getResources().getConfiguration().orientation;
        }
        // Called from onResume and on configuration change. It returns early when initControl has
        // not yet found the header.
        if (detailHeader == null) {
            return;
        }
        // The header caption sizes are read again from the dimension resource and applied in sp
        // units.
        float dimenValueTextSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
        detailHeader.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);
        detailHeader.getTvCaptionConst().setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);
    }

    @Override
    public void onResume() {
        super.onResume();
        changeOrientationDesign(-1);
    }

    private void initControl(View view) {
        tvUdfListcaption = (TextView) view.findViewById(R.id.tvUdfListCaption);
        detailHeader = (DetailHeader) view.findViewById(R.id.detalHeader);

        // Both caption views belong to the header, which is why changeOrientationDesign resizes
        // them through detailHeader.
        tvCaption = detailHeader.getTvCaption();
        tvCaptionConst = detailHeader.getTvCaptionConst();


        lvUF = (ListView) view.findViewById(R.id.lvUserField);
        lvUF.setOnItemClickListener(itemClickListener);
        edFind = (EditText) view.findViewById(R.id.edUserfield);
        // Restores search text that was kept in the bundle. It is cleared again on selection and
        // in onDestroy.
        if (getBundle().getString(F_USER_FIELD) != null
                && !getBundle().getString(F_USER_FIELD).isEmpty()) {
            edFind.setText(getBundle().getString(F_USER_FIELD));
        }
        btnFind = (Button) view.findViewById(R.id.btnFind);

        Utils.setFocus(edFind, getActivity());

        edFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Keeps the latest text so that the online search and the post-search filter can
                // use it without reading the widget.
                filterVal = s.toString();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edFind.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doFilter(v.getText().toString());
                    // Once an online search has run, a later local filter does not downgrade the
                    // mode reported to analytics.
                    if (!selectionMode.equalsIgnoreCase("Online search")) {
                        selectionMode = "Local search";
                    }
                }
                // Returning false lets the default editor handling for the action continue.
                return false;
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same behaviour as the Done key: filter locally, and set "Local search" unless an
                // online search already happened.
                doFilter(edFind.getText().toString());
                if (!selectionMode.equalsIgnoreCase("Online search")) {
                    selectionMode = "Local search";
                }
            }
        });

    }

    @Override
    public void updateTranslation() {
        if (udfAdapter != null) {
            udfAdapter.notifyDataSetChanged();
        }
        if (detailHeader != null) {
            // These resets show the translated text without the field caption. fillData below adds
            // the caption back when one is available.
            detailHeader.getTvCaptionConst().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.USERS_CAPTION));
        }
        if (tvUdfListcaption != null) {
            tvUdfListcaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.USERFIELD_VALUE_LIST_CAPTION) + ":");
        }
        fillData();
        super.updateTranslation();
    }

    @SuppressLint("NewApi")
    private void searchUFOnline() {

        // Only one search task runs at a time. A new task starts only when none exists or the last
        // one was cancelled. onPostExecute sets the field back to null.
        if (userFieldValueListSearcher == null || userFieldValueListSearcher.isCancelled()) {
            SearchValidation search = new SearchValidation();
            Logger.getLogger().debug("UserFieldListFragment List with userfields: " + DetailEntryFragment.listEntryValuesShow);
            UserFieldValue ufVal = DetailEntryFragment.listEntryValuesShow.get(getUfPositionFormEntry());
            if (ufVal.getUserField() != null) {
                // The field key comes from the user field's level, or from the value's own level
                // when there is no user field, which mirrors the level choice in
                // getDataForAdapter.
                search.setFieldkey(ufVal.getUserField().getLevel());
            } else {
                search.setFieldkey(ufVal.getLevel());
            }
            // filterVal stays null until the user types, so the search can be sent without any
            // text.
            search.setContains(filterVal);
            if (ufVal.getUserField() != null) {
                // The list id is set only when the entry has a user field.
                search.setList(ufVal.getUserField().getId());
            }
            List<SearchValidation> list = new ArrayList<SearchValidation>();
            list.add(search);

            userFieldValueListSearcher = new SearchData();
            userFieldValueListSearcher.execute(list);

            // Set as soon as the search starts, so any selection after this point is reported as
            // an online search.
            selectionMode = "Online search";
        }
    }

    @Override
    public void refresh(boolean refreshUIOnly) {

        // Moves focus back to the search box each time the fragment is refreshed.
        Utils.setFocus(edFind, getActivity());
        super.refresh(refreshUIOnly);
    }

    @Override
    public void onStart() {
        Utils.setFocus(edFind, getActivity());
        super.onStart();
    }

    /**
     * Runs the validation search off the UI thread. It sets the refresh action button state on the
     * host activity before the call and after it.
     */
    private class SearchData extends AsyncTask<List<SearchValidation>, Void, Void> {
        @Override
        protected void onPreExecute() {

            if (getActivity() != null) {
                // In dual-panel mode the host is cast to HomeActivity. Otherwise the state is
                // changed only when the host is a UserFieldListActivity, passing its menuActivity.
                if (isDualPanel()) {
                    ((HomeActivity) getActivity()).setRefreshActionButtonState(true);
                } else
                if (getActivity() instanceof UserFieldListActivity){
                        ((BaseActivity)getActivity()).setRefreshActionButtonState(true,((UserFieldListActivity)getActivity()).menuActivity);
                }
            }
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(List<SearchValidation>... params) {
            // Only the first list passed to execute is used. searchUFOnline always passes one list
            // holding one search.
            List<SearchValidation> listSearch = params[0];
            try {
                ServiceManager.searchValidation(getActivity(), listSearch);
            } catch (ServiceException e) {
                // Service failures are handed to the AccountManager and the task still completes.
                // onPostExecute then reloads whatever the database holds.
                AccountManager.getManager().processServerEvent(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (DetailEntryFragment.listEntryValuesShow != null) {
                if (getActivity() != null) {
                    // Reloads the values from the local database after the service call, provided
                    // the fragment is still attached.
                    listUserfield = getDataForAdapter(getUfPositionFormEntry());
                    if (listUserfield != null) {
                        // Unlike setAdapter, this adapter receives the loaded list itself rather
                        // than a copy.
                        udfAdapter = new UserFieldValueAdapter(getActivity(), listUserfield, onItemClickListener);
                        if (lvUF != null) {
                            lvUF.setAdapter(udfAdapter);
                            // Applies the saved text again, so results that match the typed text
                            // stay filtered. doFilter still does nothing if the box is empty.
                            doFilter(filterVal);
                        }
                    }
                }
            }
            if (getActivity() != null) {
                // Turns the refresh action button state back off on the same host type that
                // onPreExecute set it on.
                if (isDualPanel()) {
                    ((HomeActivity) getActivity()).setRefreshActionButtonState(false);
                } else if (getActivity() instanceof  UserFieldListActivity){
                    ((BaseActivity)getActivity()).setRefreshActionButtonState(false,((UserFieldListActivity)getActivity()).menuActivity);
                }
            }
            super.onPostExecute(result);
            // Cleared last, so that searchUFOnline can start another search.
            userFieldValueListSearcher = null;
        }
    }
}
