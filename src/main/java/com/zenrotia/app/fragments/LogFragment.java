/*
 * Shows a snapshot of the log output, taken each time the view is created. It runs logcat with -d,
 * reads the whole output and shows it in a TextView inside a ScrollView.
 */
package com.zenrotia.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.Scanner;

/** Shows the app's own log, as `logcat -d` prints it. */
public class LogFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView log = new TextView(requireContext());
        // With -d logcat dumps the buffer and exits instead of streaming, so the Scanner reaches
        // the end of input; try-with-resources closes the scanner and its stream.
        try (Scanner scanner = new Scanner(Runtime.getRuntime().exec(new String[]{"logcat", "-d"}).getInputStream()).useDelimiter("\\A")) {
            // Empty output gives no token, so the view shows "" instead of throwing.
            log.setText(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException e) {
            log.setText(e.toString());
        }
        ScrollView logView = new ScrollView(requireContext());
        logView.addView(log);
        return logView;
    }
}
