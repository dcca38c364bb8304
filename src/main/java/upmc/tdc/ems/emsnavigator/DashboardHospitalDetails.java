/*
 * Shows one hospital's name, address, county, phone and website from HospitalsDbHelper. onCreate
 * reads the id or name extra, and initHospitalDetails looks up the row, preferring the id. It
 * fills each TextView and hides fields that are empty. The address becomes a tap target that opens
 * a map search. Phone and website are linkified, and their headers and dividers show only when a
 * value is present. The database is opened at the start of initHospitalDetails and closed once the
 * row is read or not found.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import timber.log.Timber;

import upmc.tdc.ems.data.HospitalsDbHelper;
import upmc.tdc.ems.util.Helpers;

public class DashboardHospitalDetails extends DashboardBase {

    private String mHospitalName, mHospitalKey;
    private HospitalsDbHelper mDBHelper;

    /**
     * Intent extra keys; callers must send at least one of them, or the activity finishes at once.
     */
    public static final String HOSPITAL_NAME = "HospitalName";
    public static final String HOSPITAL_ID = "HospitalId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardhospitaldetails);

        // Set the title
        setTitleFromActivityLabel(R.id.title_text);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Timber.w("No Parameters Sent");
            finish();
            return;
        } else {
            mHospitalKey = extras.getString(HOSPITAL_ID);
            mHospitalName = extras.getString(HOSPITAL_NAME);
            // Either extra is enough; only both null ends the activity.
            if (mHospitalName == null && mHospitalKey == null) {
                Timber.w("No Hospital Name or Id Sent");
                finish();
                return;
            }
        }

        mDBHelper = HospitalsDbHelper.getHospitalDbHelperInstance(this);
        initHospitalDetails();
    }


    /**
     * Initializes the name, address, number and website of the given hospital
     */
    private void initHospitalDetails() {

        try {
            mDBHelper.createDataBase();
            mDBHelper.openDataBase(true);
        } catch (IOException e) {
            Timber.e("Could not create/open db: " + e.getMessage());
            // An open failure is logged and the screen stays up with the layout's default
            // contents, without finishing.
            return;
        }

        // A non-empty id decides the lookup; when both extras are sent, the name is not used to
        // query.
        Cursor cursor =
                Helpers.isNullOrEmpty(mHospitalKey) ?
                        mDBHelper.getHospital(mHospitalName) :
                        mDBHelper.getHospitalByPrimaryKey(mHospitalKey);

        // If no row is found, the cursor and helper are closed and the screen finishes.
        if (cursor == null || cursor.getCount() <= 0) {
            Timber.w("No Hospitals found");
            if(cursor!=null) {
                cursor.close();
            }

            mDBHelper.close();
            finish();
            return;
        } else {
            try {
                cursor.moveToFirst();
                // Fixed column positions: 1 name, 2 phone, 3 address, 4 city, 5 state, 6 county, 7
                // website, 9 zip; column 8 is not read.
                String name = cursor.getString(1);
                String phone = cursor.getString(2);
                String address = cursor.getString(3);
                String city = cursor.getString(4);
                String state = cursor.getString(5);
                String county = cursor.getString(6);
                String url = cursor.getString(7);
                String zip = cursor.getString(9);

                TextView nameTextView = findViewById(R.id.hospitalDetailsTextView1);
                boolean isNameGood = verifyString(name, nameTextView);
                if(isNameGood) {
                    nameTextView.setText(name);
                }

                TextView addressTextView = findViewById(R.id.hospitalDetailsTextView2);
                // Needs street, city and state; zip is optional. E.g. "1 Main St", "Town",
                // "12345", "PA" gives "1 Main St\nTown, 12345 PA", or "Town, PA" with no zip.
                boolean isAddressGood = address != null && city != null && state != null;
                if(isAddressGood) {
                    try {
                        address += "\n" + city + ", " + (zip == null ? "" : zip + " ") + state;

                        SpannableString ss = new SpannableString(address);
                        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                        // The underline and colour mark the address as tappable.
                        ss.setSpan(new ForegroundColorSpan(0x990000FF), 0, ss.length(), 0);

                        addressTextView.setText(ss);
                        addressTextView.setClickable(true);

                        // Enable the TextView to open Google Maps when clicked
                        addressTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse("geo:0,0?q=" + Uri.encode(((TextView)view).getText().toString())));

                                    DashboardHospitalDetails.this.startActivity(intent);
                                } catch(Exception e) {
                                    Timber.e("Could not start Google Maps: " + e.getMessage());
                                }
                            }
                        });
                    } catch(Exception e) {
                        Timber.e("Could not setup address link: " + e.getMessage());
                    }

                } else {
                    addressTextView.setVisibility(View.GONE);
                }

                TextView countyTextView = findViewById(R.id.hospitalDetailsTextView3);
                boolean isCountyGood = verifyString(county, countyTextView);
                if(isCountyGood) {
                    // Appends " County" to the stored value, e.g. "Example" becomes "Example
                    // County".
                    countyTextView.setText(county + " County");
                }

                TextView phoneTextView = findViewById(R.id.hospitalDetailsTextView4);
                boolean isPhoneGood = verifyString(phone, phoneTextView);
                if(isPhoneGood) {
                    phoneTextView.setText(phone);
                    Linkify.addLinks(phoneTextView, Linkify.PHONE_NUMBERS);

                    // The header and divider follow the phone value's visibility, so no empty
                    // section is left behind.
                    findViewById(R.id.hospitalDetailsHeaderTextView1).setVisibility(View.VISIBLE); //Phone Header
                    findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.hospitalDetailsHeaderTextView1).setVisibility(View.GONE); //Phone Header
                    findViewById(R.id.divider1).setVisibility(View.GONE);
                }

                TextView urlTextView = findViewById(R.id.hospitalDetailsTextView5);
                boolean isUrlGood = verifyString(url, urlTextView);
                if(isUrlGood) {
                    urlTextView.setText(url);
                    Linkify.addLinks(urlTextView, Linkify.WEB_URLS);

                    findViewById(R.id.hospitalDetailsHeaderTextView2).setVisibility(View.VISIBLE); //Website Header
                    findViewById(R.id.divider2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.hospitalDetailsHeaderTextView2).setVisibility(View.GONE); //Website Header
                    findViewById(R.id.divider2).setVisibility(View.GONE);
                }
            } catch(Exception e) {
                // A failure here is logged, and the cursor and helper are still closed below.
                Timber.e("Could not load hospital details: " + e.getMessage());
            }

            cursor.close();
            if(mDBHelper!=null) {
                mDBHelper.close();
            }
        }
    }

    /**
     * Shows tv and returns true for a non-null, non-empty string. Otherwise it hides tv and
     * returns false. It never sets the text; the caller does that.
     */
    private boolean verifyString(String s, TextView tv) {
        if (s != null && s.length() > 0) {
            tv.setVisibility(View.VISIBLE);
            return true;
        } else {
            tv.setVisibility(View.GONE);
            return false;
        }
    }
}
