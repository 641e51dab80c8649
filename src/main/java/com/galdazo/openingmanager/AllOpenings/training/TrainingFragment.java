/*
 * Fills the training overview screen from a TrainingStats snapshot: freshness and average-score
 * sentences, repertoire counts, a trained/untrained pie, a collapsible score-history line graph,
 * and two card lists of the weakest and least recently trained openings. onViewCreated wires the
 * views and adapters, registers one observer on the fragment's TrainingViewModel and asks it to
 * subscribe and load; each later stats value redraws all of these parts. onActivityCreated also
 * asks for a reload whenever the HomeActivity view model's selected account changes. The buttons
 * under each list pass the ids currently held by that list's adapter to the training configuration
 * screen.
 */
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
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.galdazo.openingmanager.AllOpenings.HomeActivity;
import com.galdazo.openingmanager.AllOpenings.OpeningsViewModel;
import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.Training.configureTraining.TrainingConfigActivity;
import com.galdazo.openingmanager.Training.OpeningRating;
import com.galdazo.openingmanager.util.ColorGradient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * The training overview fragment, which gives insight in the user's training progress and a link
 * to the training config menu
 */
public class TrainingFragment extends Fragment {
    private TrainingViewModel viewModel;
    private OpeningsViewModel homeViewModel; //the viewmodel used in HomeActivity
    /**
     * Tracks the toggle state so each click flips between the two visibilities and the matching
     * expand or collapse icon.
     */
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
        // Scoped to this fragment, so the view model and its last stats survive configuration
        // changes but not the fragment's removal.
        viewModel = ViewModelProviders.of(this).get(TrainingViewModel.class);

        //set up the score progression graph
        GraphView graph = getView().findViewById(R.id.graphView);
        // Static axis and label settings are applied once here; plotScoreHistory later replaces
        // only the data, the X range and the title.
        configureScoreGraph(graph);

        //set up the button to expand/ collapse the score progression graph
        ImageButton chartExpandButton = getView().findViewById(R.id.avgPositionScoreExpandBtn);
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
        RecyclerView weakestOpeningsRecycler = getView().findViewById(R.id.weakestOpeningsRecyclerview);
        FlexboxLayoutManager lm = new FlexboxLayoutManager(getContext());
        lm.setFlexDirection(FlexDirection.ROW);
        lm.setJustifyContent(JustifyContent.FLEX_START);
        weakestOpeningsRecycler.setLayoutManager(lm);
        // The weakest list shows score and ratio but not the last-trained time; the least-recent
        // list below uses the opposite flags.
        OpeningAdapter weakestAdapter = new OpeningAdapter(true, false);
        weakestOpeningsRecycler.setAdapter(weakestAdapter);

        //configure recyclerview for least recently trained openings
        RecyclerView leastRecentlyTrainedOpeningsRecycler = getView().findViewById(R.id.leastRecentlyTrainedOpeningsRecyclerview);
        FlexboxLayoutManager lm2 = new FlexboxLayoutManager(getContext());
        lm2.setFlexDirection(FlexDirection.ROW);
        lm2.setJustifyContent(JustifyContent.FLEX_START);
        leastRecentlyTrainedOpeningsRecycler.setLayoutManager(lm2);
        OpeningAdapter leastRecentAdapter = new OpeningAdapter(false, true);
        leastRecentlyTrainedOpeningsRecycler.setAdapter(leastRecentAdapter);

        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // getView() inside the lambda refers to a live view.
        viewModel.getStats().observe(getViewLifecycleOwner(), stats -> {
            //when the user has no openings in his repertoire
            if (stats.untrainedOpeningCount + stats.trainedOpeningCount == 0){
                getView().findViewById(R.id.emptView).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.trainingLayout).setVisibility(View.GONE);
                return;
            }

            // Both visibilities are reset here because a stats update can follow an earlier empty
            // state.
            getView().findViewById(R.id.emptView).setVisibility(View.GONE);
            getView().findViewById(R.id.trainingLayout).setVisibility(View.VISIBLE);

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
        // Registers the view model for data change notifications and starts the first background
        // load; results arrive through the observer above.
        viewModel.subscribeAndRefresh();


        //set up the buttons to train the weakest / least recently trained openings
        getView().findViewById(R.id.trainWeakestButton).setOnClickListener(v -> startTraining(weakestAdapter.getOpenings()));
        // Both buttons read the adapter's list at click time, so they train whatever the latest
        // stats put there.
        getView().findViewById(R.id.trainLeastRecentButton).setOnClickListener(v -> startTraining(leastRecentAdapter.getOpenings()));
    }

    @Override
    public void onActivityCreated(Bundle state){
        super.onActivityCreated(state);
        // onActivityCreated runs after onViewCreated, so viewModel is already set when the
        // observer below fires; the cast requires this fragment to be hosted by HomeActivity.
        homeViewModel = ((HomeActivity) getActivity()).viewModel;

        //reload the stats whenever the current repertoire changes
        homeViewModel.getSelectedAccount().observe(getViewLifecycleOwner(), rep -> {
            // The emitted account is ignored; refreshStats reloads for whatever account
            // AccountManager currently reports.
            viewModel.refreshStats();
        });
    }

    /** Configures static attributes of the graph showing the score progression */
    private void configureScoreGraph(GraphView graph) {
        GridLabelRenderer renderer = graph.getGridLabelRenderer();

        int gridAndLabelColor = ContextCompat.getColor(getContext(), R.color.light_gray_slightly_opaque);

        // Y is fixed to 0..1 because scores are fractions; the initial X range of 0..3 only holds
        // until plotScoreHistory sets it from timestamps.
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(0.0);
        graph.getViewport().setMaxY(1.0);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0.0);
        graph.getViewport().setMaxX(3.0);
        graph.setTitle("average position score over time");
        graph.setTitleColor(gridAndLabelColor);
        graph.getViewport().setScrollable(true);

        // X values are epoch milliseconds, which this formatter shows as dates.
        renderer.setLabelFormatter(new com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter(getContext()));
        renderer.setNumHorizontalLabels(4);
        // Human rounding is turned off so the date labels are not moved to rounded millisecond
        // values.
        renderer.setHumanRounding(false);
        renderer.setGridColor(gridAndLabelColor);
        renderer.setHorizontalLabelsColor(gridAndLabelColor);
        renderer.setVerticalLabelsColor(gridAndLabelColor);
        renderer.setPadding(48);
    }

    /** Plots the history of score over time */
    private void plotScoreHistory(GraphView graph, List<OpeningRating> history){
        GridLabelRenderer renderer = graph.getGridLabelRenderer();
        // With an empty history, the date labels are hidden and the method returns before removing
        // or adding any series.
        if (history.isEmpty()){
            renderer.setHorizontalLabelsVisible(false);
            return;
        } else {
            renderer.setHorizontalLabelsVisible(true);
        }
        // Old series are removed so each refresh draws one line instead of stacking lines.
        graph.removeAllSeries();
        DataPoint[] datapoints = new DataPoint[history.size()];
        // history arrives newest first, as the X range below also relies on, so entry i goes to
        // slot size-1-i to give the ascending X the series needs. With three entries, history[0]
        // lands in datapoints[2].
        for (int i = 0; i<history.size();i++){
            //datapoints are ordered earliest to latest
            datapoints[history.size()-1-i] = new DataPoint(new Date(history.get(i).timestamp), history.get(i).score);
        }

        com.jjoe64.graphview.series.LineGraphSeries<DataPoint> series = new com.jjoe64.graphview.series.LineGraphSeries<>(datapoints);
        // At most 50 points fit the initial window; the viewport is scrollable to reach older
        // ones.
        int maxDatapointsVisible = Math.min(history.size(), 50);
        // The index simplifies to maxDatapointsVisible-1. With 120 entries it is 49, so the window
        // starts at the 50th newest point; with 10 entries it is 9, the oldest.
        graph.getViewport().setMinX(new Date(history.get(history.size() - 1 - (history.size()-maxDatapointsVisible)).timestamp).getTime());
        // history[0] is the newest entry, so the window ends at the latest score.
        graph.getViewport().setMaxX(new Date(history.get(0).timestamp).getTime());
        graph.getViewport().setXAxisBoundsManual(true);

        graph.addSeries(series);

        // Replaces the title set in configureScoreGraph once there is data to plot.
        graph.setTitle("average opening score over time");
        graph.setTitleColor(ContextCompat.getColor(getContext(), R.color.light_gray_slightly_opaque));
    }

    /**
     * Opens the training config page for the given openings
     * @param openingsToTrain the openings whose ids are passed to the training config
     */
    private void startTraining(List<TrainingStats.OpeningSummary> openingsToTrain) {
        Intent trainingConfigIntent = new Intent(getActivity(), TrainingConfigActivity.class);
        // Only ids are passed on; an empty list sends an empty array.
        long[] ids = new long[openingsToTrain.size()];
        for (int i = 0; i<ids.length;i++){
            ids[i] = openingsToTrain.get(i).id;
        }
        trainingConfigIntent.putExtra("openingIds", ids);
        startActivity(trainingConfigIntent);
    }

    /** Shows average opening score in the corresponding TextView */
    private void showAveragePositionScore(float averagePositionScore) {
        StringBuilder sb = new StringBuilder();
        sb.append("Your average opening score is ");
        // colorStart and colorEnd bracket only the number and its percent sign. For 0.734 the span
        // covers "73%", coloured by the same gradient as the score and enlarged by a quarter.
        int colorStart = sb.length();
        sb.append(Math.round(100*averagePositionScore));
        sb.append("%");
        int colorEnd = sb.length();
        Spannable spn = new SpannableString(sb.toString());
        spn.setSpan(new ForegroundColorSpan(ColorGradient.gradientColor(averagePositionScore)), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) getView().findViewById(R.id.averagePositionScore)).setText(spn);
    }

    /** Shows freshness score in the corresponding TextView */
    private void showFreshnessScore(float freshnessScore) {
        StringBuilder sb = new StringBuilder();
        sb.append("You trained ");
        // Same layout as the average-score sentence, but the highlighted percentage sits
        // mid-sentence, so the closing text is appended after colorEnd is taken.
        int colorStart = sb.length();
        sb.append(Math.round(100*freshnessScore));
        sb.append("%");
        int colorEnd = sb.length();
        sb.append(" of your repertoire within the last month");
        Spannable spn = new SpannableString(sb.toString());
        spn.setSpan(new ForegroundColorSpan(ColorGradient.gradientColor(freshnessScore)), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), colorStart, colorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) getView().findViewById(R.id.freshnessScore)).setText(spn);
    }

    /** Shows the amount of openings and positions in the repertoire */
    private void showRepertoireCounts(int openingCount, int positionCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("Your repertoire contains ");
        // Offsets are recorded around each number so the two blue, enlarged spans cover only the
        // digits, whatever their length.
        int openingCountStart = sb.length();
        sb.append(openingCount);
        int openingCountEnd = sb.length();
        sb.append(" openings with ");
        int positionCountStart = sb.length();
        sb.append(positionCount);
        int positionCountEnd = sb.length();
        sb.append(" positions in total.");
        Spannable spn = new SpannableString(sb.toString());
        spn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.light_blue)),
                openingCountStart, openingCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.light_blue)),
                positionCountStart, positionCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), openingCountStart, openingCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.setSpan(new RelativeSizeSpan(1.25f), positionCountStart, positionCountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) getView().findViewById(R.id.positionOpeningCountView)).setText(spn);
    }

    /** Plots a pie graph showing how much of your repertoire was trained */
    private void showTrainedPie(int trainedOpeningCount, int untrainedOpeningCount) {
        PieChart chart = getView().findViewById(R.id.piechart);

        ArrayList<PieEntry> entries = new ArrayList<>();
        // The third argument is each entry's data object, 0 for trained and 1 for untrained; the
        // label is the count itself.
        entries.add(new PieEntry(trainedOpeningCount, String.valueOf(trainedOpeningCount), 0));
        entries.add(new PieEntry(untrainedOpeningCount, String.valueOf(untrainedOpeningCount), 1));
        PieDataSet ds = new PieDataSet(entries, "");

        PieData data = new PieData(ds);
        chart.setData(data);
        chart.setDrawEntryLabels(false);

        // These are colour resource ids; passing the context lets the data set resolve them into
        // colours, with the trained slice first.
        ds.setColors(new int[]{R.color.DarkSquare_blue_white, R.color.LightSquare_blue_white}, getContext());

        ds.setValueLinePart1OffsetPercentage(80f);
        ds.setValueLinePart1Length(0.6f);
        ds.setValueLinePart2Length(0.6f);
        ds.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        ds.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        ds.setValueTextColor(Color.WHITE);
        ds.setDrawIcons(false);

        // The animation replays on every stats update, since this method runs for each one.
        chart.animateXY(1500, 1500);
        chart.getLegend().setEnabled(false);
        chart.setDescription(null);
        chart.setEntryLabelColor(ContextCompat.getColor(getContext(), R.color.light_gray));
        chart.setHoleColor(ContextCompat.getColor(getContext(), R.color.default_app_background));
        chart.setCenterTextColor(Color.WHITE);
        chart.setTransparentCircleAlpha(0);
    }
}
