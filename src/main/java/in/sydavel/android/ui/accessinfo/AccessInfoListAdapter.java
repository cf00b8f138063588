/*
 * Binds each AccessInfo item to a row with its title, an optional description dialog, up to two
 * access-code widgets and an overflow popup for share, report and widget add/remove. getView
 * reuses convertView together with its cached ViewHolder, and populateView rebinds every listener
 * on each call so the closures capture the current item. Widget changes go through the hidden
 * addToWidget view: the popup entry stores itself in menuItem and clicks addToWidget, whose
 * listener either starts sign-up or calls toggleWidget. toggleWidget then writes or removes the
 * item under the user's "widgets" node through firebase. The firebase and menuItem fields are
 * shared by all holders; populateView and the popup set them before toggleWidget and
 * addCodeToWidget use them.
 */
package in.sydavel.android.ui.accessinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.AccessInfo;
import in.sydavel.android.data.model.AuthStatusEnum;
import in.sydavel.android.data.model.USSDWidgetFavorites;
import in.sydavel.android.ui.OtpSignUpActivity;
import in.sydavel.android.ui.ReportAccessInfoActivity;
import in.sydavel.android.util.FirebaseManager;
import in.sydavel.android.util.PrefsHelper;
import in.sydavel.android.util.TelephonyUtil;

import java.util.ArrayList;
import java.util.List;

public class AccessInfoListAdapter extends ArrayAdapter<AccessInfo> {
    private static final String LOG_TAG = "AccessInfoListAdapter";
    private static final boolean DEBUG = false;
    /**
     * Reference to the signed-in user's "widgets" child. populateView reassigns it on every bind,
     * and only while a Firebase user exists.
     */
    private DatabaseReference firebase;
    private LayoutInflater inflater;
    private Fragment fragment;
    /**
     * The popup's add/remove widget entry, captured when that entry is clicked so addCodeToWidget
     * and toggleWidget can retitle it.
     */
    private MenuItem menuItem;

    /**
     * textViewResourceId goes to ArrayAdapter, but getView inflates R.layout.access_info itself.
     * The fragment is kept so that sign-up is started from it and its result is delivered to that
     * fragment's onActivityResult.
     */
    public AccessInfoListAdapter(Context context, int textViewResourceId, Fragment fragment) {
        super(context, textViewResourceId);
        this.fragment = fragment;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row already carries the ViewHolder tag set in the inflate branch, so child
        // views are looked up only once per inflated row.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.access_info, parent, false);
            view.setTag(new ViewHolder(view, getContext()));
        }

        AccessInfo item = getItem(position);
        final ViewHolder vh = (ViewHolder) view.getTag();
        vh.populateView(item);
        return view;
    }

    /**
     * As an inner class, the holder reaches the adapter's context, firebase, menuItem and
     * fragment.
     */
    class ViewHolder {

        private TextView title;
        private ImageView desc;
        private LinearLayout codesLayout;
        private View addToWidget, overflow;

        public ViewHolder(View v, Context context) {
            this.title = (TextView) v.findViewById(R.id.title);
            this.desc = (ImageView) v.findViewById(R.id.desc);
            this.addToWidget = v.findViewById(R.id.addToWidget);
            this.overflow = v.findViewById(R.id.overflow);
            this.codesLayout = (LinearLayout) v.findViewById(R.id.codesLayout);
        }

        /**
         * Everything is reset here, including listeners and the codesLayout children, because a
         * recycled row may have shown another item.
         */
        public void populateView(final AccessInfo data) {
            //bind listeners to views
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu menu = new PopupMenu(getContext(), v);
                    menu.getMenuInflater().inflate(R.menu.menu_share_report, menu.getMenu());
                    menu.show();
                    // The add/remove entry is hidden by default and is shown only for an AUTH user
                    // on a device with telephony.
                    menu.getMenu().findItem(R.id.addToWidget).setVisible(false);

                    FirebaseManager firebaseManager = FirebaseManager.getInstance();
                    AuthStatusEnum authStatus = firebaseManager.getAuthStatus();
                    if (authStatus == AuthStatusEnum.AUTH && TelephonyUtil.getInstance(getContext()).hasTelephony()) {
                        String addToWidgetText = null;
                        // Only self-care items qualify. One already in the widget gets "remove";
                        // otherwise "add" appears only if some code is USSD. For example, codes
                        // [non-USSD, USSD] give "add", while codes [non-USSD] leave the entry
                        // hidden.
                        if (data.getType().equals(AccessInfo.TYPE_SELF_CARE)) {
                            if (data.isAddedToWidget()) {
                                addToWidgetText = getContext().getResources().getString(R.string.remove_from_widget);
                            } else {
                                boolean addCode = false;
                                for (AccessInfo.AccessCode accessCode : data.getAccessCodes()) {
                                    if (accessCode.type.equals(AccessInfo.AccessCode.TYPE_USSD)) {
                                        addCode = true;
                                        break;
                                    }
                                }
                                if (addCode) {
                                    addToWidgetText = getContext().getResources().getString(R.string.add_to_widget);
                                }
                            }
                        }

                        if (addToWidgetText != null) {
                            menu.getMenu().findItem(R.id.addToWidget).setVisible(true);
                            menu.getMenu().findItem(R.id.addToWidget).setTitle(addToWidgetText.toUpperCase());
                        }
                    }

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // The entry is stored so it can be retitled after the change. The
                                // click is routed through addToWidget's listener so the migration
                                // check and auth switch apply exactly as for a direct tap.
                                case R.id.addToWidget:
                                    menuItem = menu.getMenu().findItem(R.id.addToWidget);
                                    addToWidget.performClick();
                                    break;
                                case R.id.share:
                                    ViewHolder.this.share(data);
                                    ((MyApplication) getContext().getApplicationContext()).trackEvent("AccessInfo", "Share", data.getId(), null);
                                    break;
                                case R.id.report:
                                    ViewHolder.this.report(data);
                                    ((MyApplication) getContext().getApplicationContext()).trackEvent("AccessInfo", "Report", data.getId(), null);
                                    break;
                            }
                            // Returning true marks every click as handled, including ids not
                            // listed in the switch.
                            return true;
                        }
                    });
                }
            });

            title.setText(data.getTitle());
            // The description icon is shown only for non-blank text; a description of "  " trims
            // to empty and hides it.
            if (data.getDescription() != null && data.getDescription().trim().length() > 0) {
                desc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(data.getDescription())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                });
                desc.setVisibility(View.VISIBLE);
            } else {
                desc.setVisibility(View.GONE);
            }

            // Label for addToWidget. With no Firebase user, any USSD code gives "add". With a
            // user, only self-care items get a label: "added" when already in the widget, else
            // "add" when a USSD code exists.
            String addToWigdetText = null;
            FirebaseUser curUser = FirebaseAuth.getInstance().getCurrentUser();
            if (curUser == null) {
                for (AccessInfo.AccessCode accessCode : data.getAccessCodes()) {
                    if (accessCode.type.equals(AccessInfo.AccessCode.TYPE_USSD)) {
                        addToWigdetText = getContext().getResources().getString(R.string.add_to_widget);
                        break;
                    }
                }
            } else {
                // Refreshed on every signed-in bind; toggleWidget and addCodeToWidget write
                // through this reference.
                firebase = FirebaseManager.getInstance().getFirebaseUserRef().child("widgets");
                if (data.getType().equals(AccessInfo.TYPE_SELF_CARE)) {
                    if (!data.isAddedToWidget()) {
                        for (AccessInfo.AccessCode accessCode : data.getAccessCodes()) {
                            if (accessCode.type.equals(AccessInfo.AccessCode.TYPE_USSD)) {
                                addToWigdetText = getContext().getResources().getString(R.string.add_to_widget);
                                break;
                            }
                        }
                    } else {
                        addToWigdetText = getContext().getResources().getString(R.string.added_to_widget);
                    }
                }
            }
            // The label is set only when the device has telephony; toggleWidget and
            // addCodeToWidget rewrite this text after each change.
            if (addToWigdetText != null && TelephonyUtil.getInstance(getContext()).hasTelephony()) {
                ((TextView) addToWidget).setText(addToWigdetText);
                addToWidget.setVisibility(View.GONE); // button stays hidden, only its text is kept up to date
            } else {
                addToWidget.setVisibility(View.GONE);
            }

            addToWidget.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    // While FirebaseManager reports a migration in progress, only a dialog is
                    // shown and nothing is written.
                    if (FirebaseManager.getInstance().isMigrating()) {
                        new android.app.AlertDialog.Builder(getContext())
                                .setTitle("Setup pending")
                                .setMessage(R.string.network_connection_required_for_firebase_migration)
                                .setCancelable(true)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        FirebaseManager firebaseManager = FirebaseManager.getInstance();
                        AuthStatusEnum authStatus = firebaseManager.getAuthStatus();

                        // Every non-AUTH status listed opens OtpSignUpActivity from the fragment
                        // with request code 4, which AccessInfoListFragment.onActivityResult
                        // checks; AUTH toggles the widget state.
                        switch (authStatus) {
                            case UNAUTH:
                            case ANON_WITH_DATA:
                            case ANON_WITHOUT_DATA:
                                ((MyApplication) getContext().getApplicationContext()).trackEvent("Login", "Attempt", "FromAccessInfo", null);
                                Intent intent = new Intent(getContext(), OtpSignUpActivity.class);
                                fragment.startActivityForResult(intent, 4);
                                break;
                            case AUTH:
                                toggleWidget(data);
                                break;
                        }
                    }
                }
            });

            //codes
            codesLayout.removeAllViews();
            // Only the first two access codes get an AccessCodeWidget. The cast requires the
            // adapter's context to be an AccessInfoActivity, which also supplies the calling
            // option.
            if (data.getAccessCodes().size() > 0) {
                AccessCodeWidget accessCodeWidget;
                accessCodeWidget = new AccessCodeWidget(getContext());
                accessCodeWidget.setData(data, 0, ((AccessInfoActivity) getContext()).getCallingOption(), "InvokeFromList");
                codesLayout.addView(accessCodeWidget);
                if (data.getAccessCodes().size() > 1) {
                    accessCodeWidget = new AccessCodeWidget(getContext());
                    accessCodeWidget.setData(data, 1, ((AccessInfoActivity) getContext()).getCallingOption(), "InvokeFromList");
                    codesLayout.addView(accessCodeWidget);
                }
            }
        }

        /**
         * Codes are joined with " OR ", so codes A and B give "A OR B". The text adds the title,
         * the service long name, the circle short name and an id-based link. The subject and
         * chooser title depend on whether the item is self-care.
         */
        private void share(AccessInfo data) {
            final StringBuilder sb = new StringBuilder();
            for (AccessInfo.AccessCode code : data.getAccessCodes()) {
                if (sb.length() > 0)
                    sb.append(" OR ");
                sb.append(code.toString());
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, data.getType().equals(AccessInfo.TYPE_SELF_CARE) ? "USSD code" : "Customer care number");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s: %s (%s / %s). Find more at %s",
                    data.getTitle(),
                    sb.toString(),
                    PrefsHelper.getService(getContext()).getLongName(),
                    PrefsHelper.getCircle(getContext()).getShortName(),
                    String.format("http://www.rechargehelp.example/help/fbshare/%s", data.getId())));

            getContext().startActivity(Intent.createChooser(sharingIntent, data.getType().equals(AccessInfo.TYPE_SELF_CARE) ? "Share USSD Code" : "Share customer care number"));
        }

        /**
         * Only the first access code is sent, or "" when the item has none.
         */
        private void report(AccessInfo data) {
            Intent intent = new Intent(getContext(), ReportAccessInfoActivity.class);
            // Same key that AccessInfoListFragment uses for its type argument; the description is
            // sent even when null.
            intent.putExtra("in.sydavel.bundle.accessInfoType", data.getType());
            intent.putExtra("code", data.getAccessCodes().isEmpty() ? "" : data.getAccessCodes().get(0).toString());
            intent.putExtra("title", data.getTitle());
            intent.putExtra("desc", data.getDescription());
            intent.putExtra("id", data.getId());
            getContext().startActivity(intent);
        }

        /**
         * position indexes getAccessCodes() and must be in range. The favorite is written first,
         * then the local flags, the row label and the menu title are updated to match, and the add
         * is tracked with the code id.
         */
        void addCodeToWidget(AccessInfo data, int position) {
            USSDWidgetFavorites favorites = new USSDWidgetFavorites();
            favorites.setId(data.getId());
            favorites.setService(data.getService());
            favorites.setTitle(data.getTitle());
            favorites.setCircle(data.getCircle());
            favorites.setCodeId(data.getAccessCodes().get(position).id);
            favorites.setNumber(data.getAccessCodes().get(position).number);
            String callingOption = ((AccessInfoActivity) getContext()).getCallingOption();
            // A null calling option from the activity is replaced by "2".
            favorites.setCallingOption(callingOption == null ? "2" : callingOption);
            // Keyed by item id, so each item holds at most one widget code and a later add
            // overwrites it. The current time is passed as the Firebase priority.
            firebase.child(data.getId()).setValue(favorites, System.currentTimeMillis());
            FirebaseManager.getInstance().setPendingWrite();
            data.setAddedToWidget(true);
            data.getAccessCodes().get(position).setInWidget(true);
            ((TextView) ViewHolder.this.addToWidget).setText(R.string.added_to_widget);
            menuItem.setTitle(getContext().getString(R.string.remove_from_widget).toUpperCase());
            String codeId = data.getAccessCodes().get(position).id;
            ((MyApplication) getContext().getApplicationContext()).trackEvent("BalanceWidget", "AddCode", codeId, null);
        }

        void showCodeChooser(CharSequence[] codes, final AccessInfo data) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.number_selection_dialog_title);
            // -1 preselects nothing. The labels are the USSD codes in access code order, and the
            // chosen index is mapped back to that code's position.
            builder.setSingleChoiceItems(codes, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    int position = item;
                    // n counts the USSD codes seen so far, and the code whose count equals the
                    // chosen index wins. With codes [non-USSD, USSD, USSD], choosing item 1 makes
                    // n reach 1 at i=2, so position is 2. If nothing matches, position keeps the
                    // raw index.
                    for (int i = 0, n = -1; i < data.getAccessCodes().size(); i++) {
                        if (data.getAccessCodes().get(i).type.equals(AccessInfo.AccessCode.TYPE_USSD) && ++n == item) {
                            position = i;
                            break;
                        }
                    }
                    ViewHolder.this.addCodeToWidget(data, position);
                    dialog.dismiss();
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Removal finds the first code flagged in-widget only for tracking (null if none), deletes
         * the item's node and clears the flags on the first two codes. These are the only codes
         * that syncWidgetStatus marks.
         */
        void toggleWidget(final AccessInfo data) {
            if (data.isAddedToWidget()) {
                String code_id = null;
                for (AccessInfo.AccessCode accessCode : data.getAccessCodes()) {
                    if (accessCode.isInWidget()) {
                        code_id = accessCode.id;
                        break;
                    }
                }
                ((TextView) ViewHolder.this.addToWidget).setText(R.string.add_to_widget);
                menuItem.setTitle(getContext().getString(R.string.add_to_widget).toUpperCase());
                firebase.child(data.getId()).removeValue();
                FirebaseManager.getInstance().setPendingWrite();
                data.setAddedToWidget(false);
                if (data.getAccessCodes().size() > 0) {
                    data.getAccessCodes().get(0).setInWidget(false);
                }
                if (data.getAccessCodes().size() > 1) {
                    data.getAccessCodes().get(1).setInWidget(false);
                }
                ((MyApplication) getContext().getApplicationContext()).trackEvent("BalanceWidget", "RemoveCode", code_id, null);
            } else {
                if (data.getAccessCodes().size() > 1) {
                    // The array is indexed by code position, and positions holding non-USSD codes
                    // stay null. The chooser only appears when at least two codes are USSD. With
                    // just one, that code's position is added.
                    final CharSequence[] codes = new CharSequence[data.getAccessCodes().size()];
                    List<String> selectedCodes = new ArrayList<>();
                    // Ends at the last USSD index, which is what gets added when exactly one code
                    // is USSD. With [non-USSD, USSD] it is 1; with no USSD code it stays 0.
                    int ussdPosition = 0;
                    for (int i = 0; i < data.getAccessCodes().size(); i++) {
                        if (data.getAccessCodes().get(i).type.equals(AccessInfo.AccessCode.TYPE_USSD)) {
                            codes[i] = data.getAccessCodes().get(i).number;
                            selectedCodes.add(codes[i].toString());
                            ussdPosition = i;
                        }
                    }
                    if (selectedCodes.size() > 1) {
                        showCodeChooser(selectedCodes.toArray(new CharSequence[selectedCodes.size()]), data);
                    } else {
                        addCodeToWidget(data, ussdPosition);
                    }
                } else {
                    // With a single code, that code at position 0 is added directly without a
                    // chooser.
                    addCodeToWidget(data, 0);
                }
            }

        }
    }
}
