/*
 * Common base for the app's screens that adds nothing to AppCompatActivity.
 */
package in.sydavel.android.ui;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity{}
