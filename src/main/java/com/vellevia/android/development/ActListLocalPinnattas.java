/*
 * Development screen that downloads a JSON array from a configurable development server, wraps
 * each entry as a PersonalizedVellevia built from a Gipht, and lists the entries; tapping one
 * starts development playback of it. load runs _load on a background AsyncTask, and _load posts
 * the result to the UI thread, where the shared pinnattas list is replaced and a new ArrayAdapter
 * is set. Long press, onTouch and the menu key all call onLongClick, which prompts for the server
 * root; confirming saves it in PlayerSession and reloads.
 */
package com.vellevia.android.development;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.models.Gipht;
import com.vellevia.models.PersonalizedVellevia;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActListLocalPinnattas extends ListActivity implements AdapterView.OnItemClickListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener {

    private ListAdapter listAdapter;
    /**
     * Changed only inside the Runnable that _load posts to the UI thread; the adapter is given
     * this same list, so list positions index it directly.
     */
    final List<PersonalizedVellevia> pinnattas = new ArrayList<PersonalizedVellevia>();
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        load();

        getListView().setOnItemClickListener(this);
        getListView().setOnKeyListener(this);
        getListView().setOnLongClickListener(this);

    }

    protected void load() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // _load handles its own failures, so this catch only logs whatever escapes it.
                    _load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    protected void _load() {

        // Stays null when the download fails; the UI step then keeps the previous entries but
        // still rebuilds the adapter.
        List<PersonalizedVellevia> loaded = null;
        try {
            // With server root R, the request goes to R/vellevia/messages/pinnattas.json.
            InputStream is = new URL(PlayerSession.getDevelopmentServerRoot() + "/vellevia/messages/" + "pinnattas"
                    + ".json").openStream();
            String jsonString = CommonUtils.toString("local pinnattas", is);
            try {
                // A fresh list is started first, so a JSON error partway through leaves only the
                // entries parsed before it.
                loaded = new ArrayList<PersonalizedVellevia>();
                JSONArray jsonArr = new JSONArray(jsonString);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject j = jsonArr.getJSONObject(i);
                    Gipht g = new Gipht(j);
                    // Every entry gets the same fixed extra arguments; only the Gipht differs.
                    PersonalizedVellevia p = new PersonalizedVellevia(g, true, "{}", "", null, null);
                    loaded.add(p);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Dialogs.simpleErrorDialog(this, "Error occured while loading '" + "pinnattas" + ".json'. Exception:"
                    + e.getMessage());
            // After a failed download the server-root prompt is opened on the UI thread, so the
            // root can be corrected and loaded again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onLongClick(getListView());
                }
            });
        }

        // A final copy is needed because the anonymous Runnable can only capture final locals.
        final List<PersonalizedVellevia> result = loaded;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    pinnattas.clear();
                    pinnattas.addAll(result);
                }
                // The adapter is rebuilt on every load, even when nothing was loaded, so the list
                // always shows the current contents of pinnattas.
                listAdapter = new ArrayAdapter<PersonalizedVellevia>(ActListLocalPinnattas.this,
                        android.R.layout.simple_list_item_1, getPinnattas());

                setListAdapter(listAdapter);

            }
        });
    }

    protected List<PersonalizedVellevia> getPinnattas() {
        return pinnattas;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position maps straight to the shared list because the adapter was built from
        // getPinnattas().
        PersonalizedVellevia vellevia = getPinnattas().get(position);
        Player.startPlaybackForDevelopment(this, true, vellevia);
    }

    @Override
    public boolean onLongClick(View v) {

        // The flag stops several prompts from stacking when long press, touch and menu fire
        // repeatedly. Ok, Cancel and dismissing the prompt reset it.
        if (!clicked) {

            clicked = true;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Define server's ROOT");
            alert.setMessage("e.g. http://192.168.1.103:8890");

            // Set an EditText view to get user input
            final EditText input = new EditText(this);
            // The field starts with the current root, so small edits don't require retyping it.
            input.setText(PlayerSession.getDevelopmentServerRoot());
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String value = input.getText().toString();
                    PlayerSession.setDevelopmentServerRoot(value);
                    // The reload runs with the new root right away; if it fails, the prompt opens
                    // again.
                    load();
                    clicked = false;
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    clicked = false;
                }
            });

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    clicked = false;
                }
            });

            alert.show();

        }
        // Returning false leaves the event unconsumed for other handlers.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any touch event, down or up, opens the prompt, guarded by the clicked flag.
        onLongClick(v);
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the menu key reacts; false is returned, so key handling continues as usual.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            onLongClick(getListView());
        }

        return false;
    }

}
