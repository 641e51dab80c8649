package com.galdazo.openingmanager.AllOpenings.training;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.a0;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.j.b_2;
import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.AllOpenings.OpeningsViewModel;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.Training.OpeningRating;
import com.galdazo.openingmanager.util.ColorGradient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import d.a.a.a.c.f_2;
import d.a.a.a.c.g_2;
import d.a.a.a.c.h_2;

/**
 * The training overview fragment, which gives insight in the user's training progress and a link
 * to the training config menu
 */
public class TrainingFragment extends Fragment {
    private TrainingViewModel viewModel;
    private OpeningsViewModel homeViewModel; //the viewmodel used in HomeActivity
    private boolean chartExpanded = false; //whether the score progress chart is expanded

    public static TrainingFragment newInstance(){
        return new TrainingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_training, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = a0.b(this).a(TrainingViewModel.class);

        //set up the score progression graph
        GraphView graph = E().findViewById(R.id.graphView);
        configureScoreGraph(graph);

        //set up the button to expand/ collapse the score progression graph
        ImageButton chartExpandButton = E().findViewById(R.id.avgPositionScoreExpandBtn);
        // Toggles the graph and the button icon. chartExpanded starts false, so the first click
        // shows the graph.
        chartExpandButton.setOnClickListener(v -> {
            if (chartExpanded){
                graph.setVisibility(View.GONE);
                chartExpandButton.setImageResource(R.drawable.expand);
                chartExpanded = false;
            } else {
                graph.setVisibility(View.VISIBLE);
                chartExpandButton.setImageResource(R.drawable.collapse);
                chartExpanded = true;
            }
        });

        //configure recyclerview for weakest openings
        RecyclerView weakestOpeningsRecycler = E().findViewById(R.id.weakestOpeningsRecyclerview);
        FlexboxLayoutManager lm = new FlexboxLayoutManager(l());
        lm.l(0);
        lm.n(0);
        weakestOpeningsRecycler.setLayoutManager(lm);
        // The weakest list shows scores but not training recency.
        OpeningAdapter weakestAdapter = new OpeningAdapter(true, false);
        weakestOpeningsRecycler.setAdapter(weakestAdapter);

        //configure recyclerview for least recently trained openings
        RecyclerView leastRecentlyTrainedOpeningsRecycler = E().findViewById(R.id.leastRecentlyTrainedOpeningsRecyclerview);
        FlexboxLayoutManager lm2 = new FlexboxLayoutManager(l());
        lm2.l(0);
        lm2.n(0);
        leastRecentlyTrainedOpeningsRecycler.setLayoutManager(lm2);
        // The least recently trained list shows recency but not scores.
        OpeningAdapter leastRecentAdapter = new OpeningAdapter(false, true);
        leastRecentlyTrainedOpeningsRecycler.setAdapter(leastRecentAdapter);

        viewModel.getStats().a(this, stats -> {
            //when the user has no openings in his repertoire
            if (stats.untrainedOpeningCount + stats.trainedOpeningCount == 0){
                E().findViewById(R.id.emptView).setVisibility(View.VISIBLE);
                E().findViewById(R.id.trainingLayout).setVisibility(View.GONE);
                return;
            }

            E().findViewById(R.id.emptView).setVisibility(View.GONE);
            E().findViewById(R.id.trainingLayout).setVisibility(View.VISIBLE);

            //freshness score is the share of the repertoire trained within the last month
            showFreshnessScore((float) stats.freshnessScore);
            showAveragePositionScore((float) stats.averageScore);
            showRepertoireCounts(stats.untrainedOpeningCount + stats.trainedOpeningCount,
                    stats.positionCount);
            showTrainedPie(stats.trainedOpeningCount, stats.untrainedOpeningCount);

            //graph average opening score over time
            plotScoreHistory(graph, stats.scoreHistory);

            //update recyclerview data of weakest openings / least recently trained
            leastRecentAdapter.setOpenings(stats.leastRecentlyTrained);
            weakestAdapter.setOpenings(stats.weakestOpenings);
        });
        // Registers for DAO change notifications and starts the first load. Both results arrive
        // through the observer registered above.
        viewModel.subscribeAndRefresh();


        //set up the buttons to train the weakest / least recently trained openings
        E().findViewById(R.id.trainWeakestButton).setOnClickListener(v -> startTraining(weakestAdapter.getOpenings()));
        E().findViewById(R.id.trainLeastRecentButton).setOnClickListener(v -> startTraining(leastRecentAdapter.getOpenings()));
    }

    @Override
    public void b(Bundle state){
        super.b(state);
        // The host must be a HomeActivity, or this cast throws.
        homeViewModel = ((HomeActivity) f()).openingsViewModel;

        //reload the stats whenever the current repertoire changes
        homeViewModel.getCurrentRepertoire().a(this, rep -> {
            // The repertoire value itself is unused. Any change simply triggers a reload for the
            // current account.
            viewModel.refreshStats();
        });
    }

    /** Configures static attributes of the graph showing the score progression */
    private void configureScoreGraph(GraphView graph) {
        GridLabelRenderer renderer = graph.getGridLabelRenderer();

        int gridAndLabelColor = ContextCompat.getColor(l(), R.color.light_gray_slightly_opaque);

        graph.getViewport().g(true);
        graph.getViewport().d(0.0);
        graph.getViewport().b(1.0);
        graph.getViewport().f(true);
        graph.getViewport().c(0.0);
        graph.getViewport().a(3.0);
        graph.setTitle("average position score over time");
        graph.setTitleColor(gridAndLabelColor);
        graph.getViewport().e(true);

        renderer.a(new com.jjoe64.graphview.i.a_2(l()));
        renderer.d(4);
        renderer.d(false);
        renderer.a(gridAndLabelColor);
        renderer.c(gridAndLabelColor);
        renderer.f(gridAndLabelColor);
        renderer.e(48);
    }

    /** Plots the history of score over time */
    private void plotScoreHistory(GraphView graph, List<OpeningRating> history){
        GridLabelRenderer renderer = graph.getGridLabelRenderer();
        // With no history, the method returns before the graph is touched, so any previously
        // plotted series stays in place.
        if (history.isEmpty()){
            renderer.c(false);
            return;
        } else {
            renderer.c(true);
        }
        graph.d();
        b_2[] datapoints = new b_2[history.size()];
        for (int i = 0; i<history.size();i++){
            //datapoints are ordered earliest to latest
            datapoints[history.size()-1-i] = new b_2(new Date(history.get(i).openingId), history.get(i).score);
        }

        com.jjoe64.graphview.j.d_2<b_2> series = new com.jjoe64.graphview.j.d_2<>(datapoints);
        int maxDatapointsVisible = Math.min(history.size(), 50);
        // The index reduces to maxDatapointsVisible - 1. With 120 entries this picks history[49],
        // the 50th newest point. With 30 entries it picks history[29], the oldest.
        graph.getViewport().c(new Date(history.get(history.size() - 1 - (history.size()-maxDatapointsVisible)).openingId).getTime());
        // history[0] is the newest entry.
        graph.getViewport().a(new Date(history.get(0).openingId).getTime());
        graph.getViewport().f(true);

        graph.a(series);

        graph.setTitle("average opening score over time");
        graph.setTitleColor(ContextCompat.getColor(l(), R.color.light_gray_slightly_opaque));
    }

    /**
     * Opens the training config page for the given openings
     * @param openingsToTrain the openings whose ids are passed to the training config
     */
    private void startTraining(List<TrainingStats.OpeningSummary> openingsToTrain) {
        Intent trainingConfigIntent = new Intent(f(), TrainingConfigActivity.class);
        // Ids are passed in list order. An empty list passes an empty array.
        long[] ids = new long[openingsToTrain.size()];
        for (int i = 0; i<ids.length;i++){
            ids[i] = openingsToTrain.get(i).id;
        }
        trainingConfigIntent.putExtra("openingIds", ids);
        a(trainingConfigIntent);
    }

    /** Shows average opening score in the corresponding TextView */
    private void showAveragePositionScore(float averagePositionScore) {
        StringBuilder sb = new StringBuilder();
        sb.append("Your average opening score is ");
        // Colour and size spans cover only the number and "%". The prefix is 30 characters, so
        // 0.726 gives "73%" at offsets 30 to 33.
        int colorStart = sb.length();
        sb.append(Math.round(100*averagePositionScore));
        sb.append("%");
        int colorEnd = sb.length();
        Spannable spn = new SpannableString(sb.toString());
        // EXCLUSIVE_EXCLUSIVE keeps the spans from growing over text inserted at their edges.
        spn.setSpan(new ForegroundColorSpan(ColorGradient.gradientColor(averagePositionScore)), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) E().findViewById(R.id.averagePositionScore)).setText(spn);
    }

    /** Shows freshness score in the corresponding TextView */
    private void showFreshnessScore(float freshnessScore) {
        StringBuilder sb = new StringBuilder();
        sb.append("You trained ");
        // "You trained " is 12 characters, so a freshness of 0.4 gives "40%" at offsets 12 to 15.
        int colorStart = sb.length();
        sb.append(Math.round(100*freshnessScore));
        sb.append("%");
        int colorEnd = sb.length();
        sb.append(" of your repertoire within the last month");
        Spannable spn = new SpannableString(sb.toString());
        spn.setSpan(new ForegroundColorSpan(ColorGradient.gradientColor(freshnessScore)), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) E().findViewById(R.id.freshnessScore)).setText(spn);
    }

    /** Shows the amount of openings and positions in the repertoire */
    private void showRepertoireCounts(int openingCount, int positionCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("Your repertoire contains ");
        int openingCountStart = sb.length();
        sb.append(openingCount);
        int openingCountEnd = sb.length();
        sb.append(" openings with ");
        int positionCountStart = sb.length();
        sb.append(positionCount);
        int positionCountEnd = sb.length();
        sb.append(" positions in total.");
        Spannable spn = new SpannableString(sb.toString());
        // Each range gets its own span instance. Setting one span object twice moves it to the new
        // range instead of adding a second one.
        spn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(l(), R.color.light_blue)),
                openingCountStart, openingCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(l(), R.color.light_blue)),
                positionCountStart, positionCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), openingCountStart, openingCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), positionCountStart, positionCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) E().findViewById(R.id.positionOpeningCountView)).setText(spn);
    }

    /** Plots a pie graph showing how much of your repertoire was trained */
    private void showTrainedPie(int trainedOpeningCount, int untrainedOpeningCount) {
        PieChart chart = E().findViewById(R.id.piechart);

        ArrayList<h_2> entries = new ArrayList<>();
        // The trained entry is added before the untrained entry, and each label is the count as
        // text.
        entries.add(new h_2(trainedOpeningCount, String.valueOf(trainedOpeningCount), 0));
        entries.add(new h_2(untrainedOpeningCount, String.valueOf(untrainedOpeningCount), 1));
        g_2 ds = new g_2(entries, "");

        f_2 data = new f_2(ds);
        chart.setData(data);
        chart.setDrawEntryLabels(false);

        ds.a(new int[]{R.color.DarkSquare_blue_white, R.color.LightSquare_blue_white}, l());

        ds.b(80f);
        ds.a(0.6f);
        ds.c(0.6f);
        ds.a(g_2.a_2.OUTSIDE_SLICE);
        ds.b(g_2.a_2.OUTSIDE_SLICE);
        ds.d(Color.WHITE);
        ds.a(false);

        chart.a(1500, 1500);
        chart.getLegend().a(false);
        chart.setDescription(null);
        chart.setEntryLabelColor(ContextCompat.getColor(l(), R.color.light_gray));
        chart.setHoleColor(ContextCompat.getColor(l(), R.color.default_app_background));
        chart.setCenterTextColor(Color.WHITE);
        chart.setTransparentCircleAlpha(0);
    }
}
