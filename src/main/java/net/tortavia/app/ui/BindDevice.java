package net.tortavia.app.ui;

import android.app.Activity;

public class BindDevice extends Activity {
}
