/*
 * Supplies the system device controls UI with a list holding a single control, built fresh on each
 * createPublisherForAllAvailable call. The list is emitted through an RxJava Flowable and adapted
 * to the java.util.concurrent.Flow publisher type the platform expects.
 */
package com.calralor.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.controls.Control;
import android.service.controls.ControlsProviderService;
import android.service.controls.actions.ControlAction;

import androidx.annotation.NonNull;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import org.reactivestreams.FlowAdapters;

public class MyCustomControlService extends ControlsProviderService {

    public MyCustomControlService() {
    }

    @NonNull
    @Override
    public Flow.Publisher<Control> createPublisherFor(@NonNull List<String> list) {
        return null;
    }

    @Override
    public Flow.Publisher createPublisherForAllAvailable() {

        Context   context       = getBaseContext();
        Intent    intent        = new Intent();
        int requestCode = 1;
        // Immutable PendingIntent for an empty Intent with request code 1; the control carries it
        // as its app intent.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Flowable.fromIterable emits each item of this list in order and then completes, which
        // ends the publisher after the one control.
        ArrayList<Control> controlList = new ArrayList<>();
        Control c = new Control.StatefulBuilder("123456", pi)
                .setTitle("Hello Control")
                .setSubtitle("Door 1")
                .setStructure("House")
                .setDeviceType(37)
                .build();

        controlList.add(c);

        // Create a Publisher with a Flow.publisher Adapted Flowable
        return FlowAdapters.toFlowPublisher(Flowable.fromIterable(controlList));
    }

    @Override
    public void performControlAction(@NonNull String s, @NonNull ControlAction controlAction, @NonNull Consumer<Integer> consumer) {

    }
}
