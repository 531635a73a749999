/*
 * First-run unit picker: each of six views sets RulerOverlay.unit to its unit, saves it through
 * AppSettings.saveUnits under the key values system, and opens HelpIntroActivity. This activity is
 * not finished afterwards, so going back from the intro returns here.
 */
package com.alreno.arplanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alreno.arplanlite.help_activities.FullScreenActivity;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;

public class SelectUnitsActivity extends FullScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_units_activity);
        findViewById(R.id.centimeters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The assignment inside the call sets the shared static unit and passes that same
                // value to saveUnits, so the in-memory unit and the saved setting match.
                AppSettings.saveUnits("values system", RulerOverlay.unit = RulerOverlay.Unit.CENTIMETERS);
                startNext();
            }
        });
        findViewById(R.id.millimeters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.saveUnits("values system", RulerOverlay.unit = RulerOverlay.Unit.MILLIMETERS);
                startNext();
            }
        });
        findViewById(R.id.meters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.saveUnits("values system", RulerOverlay.unit = RulerOverlay.Unit.METERS);
                startNext();
            }
        });
        findViewById(R.id.inches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.saveUnits("values system", RulerOverlay.unit = RulerOverlay.Unit.INCHES);
                startNext();
            }
        });
        findViewById(R.id.feet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.saveUnits("values system", RulerOverlay.unit = RulerOverlay.Unit.FOOT);
                startNext();
            }
        });
        findViewById(R.id.yard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.saveUnits("values system", RulerOverlay.unit = RulerOverlay.Unit.YARD);
                startNext();
            }
        });
    }
    /**
     * Tags the intent with a came from extra naming this class, the same key HelpIntroActivity
     * uses when it opens ArchiveActivity.
     */
    private void startNext(){
        Intent intent = new Intent(SelectUnitsActivity.this, HelpIntroActivity.class);
        intent.putExtra("came from", SelectUnitsActivity.class.getSimpleName());
        startActivity(intent);
    }
}
