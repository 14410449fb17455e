/*
 * Shows a fixed notice as five long toasts, each built by concatenating one-character helpers.
 * Every helper call increments callCount, 38 calls per toast, and upperMFromChar separately
 * increments upperMCount starting from 195; neither counter is read anywhere in this class. DoSmth
 * is the entry point for the toasts. ll posts a native library load to the calling thread's
 * message queue.
 */
package com.telvelix;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public final class NativeLoaderActivity extends Activity {

    private static int callCount = 0;
    private static int upperMCount = 195;

    private static void prepareUpperM(Context context) {
        upperMFromChar();
    }

    /**
     * Any exception from showing the toasts is printed and swallowed. Toast.makeText needs a
     * thread with a Looper, normally the main thread.
     */
    public static void DoSmth(Context context) {
        try {
            showToasts(context, 3); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on such a thread;
     * the zero-delay post runs the load on a later pass of that loop, not inline.
     */
    public static void ll() {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.loadLibrary("");
            }
        }, 0);
    }

    // The notice text is assembled one character per call
    private static String star() {
        callCount++;
        return "✶";
    }
    private static String dot() {
        callCount++;
        return ".";
    }

    private static String letterA() { callCount++; return "a"; }
    private static String letterB() { callCount++; return "b"; }
    private static String letterC() { callCount++; return "c"; }
    private static String letterD() { callCount++; return "d"; }
    private static String letterE() { callCount++; return "e"; }
    private static String letterF() { callCount++; return "f"; }
    private static String letterI() { callCount++; return "i"; }
    private static String letterL() { callCount++; return "l"; }
    private static String letterM() { callCount++; return "m"; }
    private static String letterN() { callCount++; return "n"; }
    private static String letterO() { callCount++; return "o"; }
    private static String letterP() { callCount++; return "p"; }
    private static String letterS() { callCount++; return "s"; }
    private static String letterT() { callCount++; return "t"; }
    private static String letterX() { callCount++; return "x"; }
    private static String letterY() { callCount++; return "y"; }
    private static String letterUpperB() { callCount++; return "B"; }
    private static String letterUpperM() { callCount++; return "M"; }

    private static String space() { callCount++; return " "; }



    private static String upperMFromChar() {
        upperMCount++;
        return Character.toString('M');
    }

    /**
     * num is not read: five identical toasts are always shown, and each build adds 38 to
     * callCount.
     */
    private static void showToasts(Context context, int num) { 
        Toast.makeText(
                context,
                letterUpperM() + letterO() + letterD() + letterI()
                        + letterF() + letterI() + letterE() + letterD()
                        + space()
                        + letterB() + letterY() + space()
                        + star() + space()
                        + letterUpperB() + letterO() + letterB()
                        + space()
                        + star() + space()
                        + letterC() + letterO() + letterN() + letterT()
                        + letterE() + letterS() + letterT() + letterS()
                        + dot() + letterE() + letterX() + letterA()
                        + letterM() + letterP() + letterL() + letterE()
                        + space() + star(),
                Toast.LENGTH_LONG).show();

        Toast.makeText(
                context,
                letterUpperM() + letterO() + letterD() + letterI()
                        + letterF() + letterI() + letterE() + letterD()
                        + space()
                        + letterB() + letterY() + space()
                        + star() + space()
                        + letterUpperB() + letterO() + letterB()
                        + space()
                        + star() + space()
                        + letterC() + letterO() + letterN() + letterT()
                        + letterE() + letterS() + letterT() + letterS()
                        + dot() + letterE() + letterX() + letterA()
                        + letterM() + letterP() + letterL() + letterE()
                        + space() + star(),
                Toast.LENGTH_LONG).show();

        Toast.makeText(
                context,
                letterUpperM() + letterO() + letterD() + letterI()
                        + letterF() + letterI() + letterE() + letterD()
                        + space()
                        + letterB() + letterY() + space()
                        + star() + space()
                        + letterUpperB() + letterO() + letterB()
                        + space()
                        + star() + space()
                        + letterC() + letterO() + letterN() + letterT()
                        + letterE() + letterS() + letterT() + letterS()
                        + dot() + letterE() + letterX() + letterA()
                        + letterM() + letterP() + letterL() + letterE()
                        + space() + star(), 
                Toast.LENGTH_LONG).show();

        Toast.makeText(
                context,
                letterUpperM() + letterO() + letterD() + letterI()
                        + letterF() + letterI() + letterE() + letterD()
                        + space()
                        + letterB() + letterY() + space()
                        + star() + space()
                        + letterUpperB() + letterO() + letterB()
                        + space()
                        + star() + space()
                        + letterC() + letterO() + letterN() + letterT()
                        + letterE() + letterS() + letterT() + letterS()
                        + dot() + letterE() + letterX() + letterA()
                        + letterM() + letterP() + letterL() + letterE()
                        + space() + star(), 
                Toast.LENGTH_LONG).show();

        Toast.makeText(
                context,
                letterUpperM() + letterO() + letterD() + letterI()
                        + letterF() + letterI() + letterE() + letterD()
                        + space()
                        + letterB() + letterY() + space()
                        + star() + space()
                        + letterUpperB() + letterO() + letterB()
                        + space()
                        + star() + space()
                        + letterC() + letterO() + letterN() + letterT()
                        + letterE() + letterS() + letterT() + letterS()
                        + dot() + letterE() + letterX() + letterA()
                        + letterM() + letterP() + letterL() + letterE()
                        + space() + star(), 
                Toast.LENGTH_LONG).show();
    }
}
