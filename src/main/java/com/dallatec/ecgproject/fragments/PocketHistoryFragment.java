/*
 * Lists recorded strips in a RecyclerView, built a page at a time by loadPage and held in the
 * adapter's strips list. That one list drives the rows, the empty label and the More button. With
 * an empty search box, each strip comes from a recorded time in MainDatabase plus its HRDatabase
 * row; with search text, it comes from the matching HRDatabase rows. Every strip's upload flag is
 * looked up in MainDatabase by the same time. Editing the search restarts from the first page,
 * More appends the next page, and a row click hands the strip's time to MainActivity for export.
 */
package com.dallatec.ecgproject.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgproject.utility.UtilityFunctions;
import com.kc.heartlogic.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * History tab of the pocket build: the recorded strips, newest first, a page at a time. A strip
 * opens its PDF report; it can be deleted; an uploaded one says so.
 */
public class PocketHistoryFragment extends Fragment {

    /**
     * Rows fetched per call; also the size that tells a short, final search page from a full one.
     */
    static final int PAGE_SIZE = 20;

    EditText etSearch;
    TextView tvEmpty;
    RecyclerView rvStrips;
    Button btnMore;
    /**
     * Created with the fragment rather than the view, so the list object outlives a view rebuild;
     * onCreateView still reloads it from the first page.
     */
    final StripAdapter adapter = new StripAdapter();

    public static PocketHistoryFragment newInstance() {
        return new PocketHistoryFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pocket_history, container, false);
        etSearch = v.findViewById(R.id.etSearch);
        tvEmpty = v.findViewById(R.id.tvEmpty);
        rvStrips = v.findViewById(R.id.rvStrips);
        btnMore = v.findViewById(R.id.btnMore);

        rvStrips.setLayoutManager(new LinearLayoutManager(getContext()));
        rvStrips.setAdapter(adapter);
        // More keeps what is loaded and appends the next page.
        btnMore.setOnClickListener(view -> loadPage(false));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including each keystroke, reloads from the first page with the new
                // filter.
                loadPage(true);
            }
        });
        // The first page loads as soon as the view exists, before anything is typed.
        loadPage(true);
        return v;
    }

    /**
     * Loads the first page again, or the next one. Without search text the strips are the stored
     * packets; with it, the heart-rate rows that match it.
     */
    void loadPage(boolean first) {
        // loadPage also runs from text and dialog callbacks; without a context the databases can't
        // be reached, so it does nothing.
        if (getContext() == null) return;
        if (first) adapter.strips.clear();
        // The offset is the number of strips already shown. After one full page it is 20, so the
        // next query starts at the 21st row; after a reset it is 0.
        int offset = adapter.strips.size();
        String search = etSearch.getText().toString();
        int total;
        // Whitespace-only text counts as no search.
        if (search.trim().isEmpty()) {
            // Each recorded time becomes a strip with its HRDatabase row, which is null when none
            // is stored, and its upload flag.
            for (long time : MainDatabase.getAllRecordedDates(getContext(), 0, PAGE_SIZE, offset, true))
                adapter.strips.add(new Strip(time, HRDatabase.getByTime(time, getContext()), isSent(time)));
            // Count of all stored packets, used only to decide whether More is shown.
            total = MainDatabase.getAllCount(getContext());
        } else {
            List<HRModel> rows = HRDatabase.getRows(getContext(), search, PAGE_SIZE, offset, true);
            for (HRModel row : rows)
                adapter.strips.add(new Strip(row.getTime(), row, isSent(row.getTime())));
            // A page shorter than PAGE_SIZE is the last one, so total is set to what is loaded and
            // More hides. A full page compares against HRDatabase's overall count instead.
            // Example: 20 rows returned while that count is 55 keeps More visible.
            total = rows.size() < PAGE_SIZE ? adapter.strips.size() : HRDatabase.getAllCount(getContext());
        }
        // The whole list is redrawn because a reset may have removed rows as well as added them.
        adapter.notifyDataSetChanged();
        tvEmpty.setVisibility(adapter.strips.isEmpty() ? View.VISIBLE : View.GONE);
        // More appears only while fewer strips are loaded than the total.
        btnMore.setVisibility(adapter.strips.size() < total ? View.VISIBLE : View.GONE);
    }

    private boolean isSent(long time) {
        // A time with no rowpacket row counts as not uploaded.
        RowPacketModel row = MainDatabase.getByDT(getContext(), time);
        return row != null && row.getIsSent();
    }

    /**
     * Called when the strip recorded at recordTime has been uploaded.
     */
    public void updateStripRecordDetail(long recordTime) {
        // Every strip with that time is marked, not just the first, and only its row is redrawn;
        // no database is written here.
        for (int i = 0; i < adapter.strips.size(); i++) {
            if (adapter.strips.get(i).time == recordTime) {
                adapter.strips.get(i).sent = true;
                adapter.notifyItemChanged(i);
            }
        }
    }

    void confirmDelete(Strip strip) {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.confirm_delete_strip)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    // All three tables are keyed by the strip's time, so each is cleared for it.
                    // The list then reloads from the first page, which drops the deleted row along
                    // with any later pages that were loaded.
                    MainDatabase.deleteByTime(getContext(), strip.time);
                    HRDatabase.deleteByTime(getContext(), strip.time);
                    PacketDeviceInfoDatabase.deleteRow(getContext(), strip.time);
                    loadPage(true);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * One list row. The time is the key into all three databases, hr is the heart-rate row or
     * null, and sent is the only field changed after creation.
     */
    static class Strip {
        final long time;
        final HRModel hr;
        boolean sent;

        Strip(long time, HRModel hr, boolean sent) {
            this.time = time;
            this.hr = hr;
            this.sent = sent;
        }
    }

    class StripAdapter extends RecyclerView.Adapter<StripAdapter.Holder> {
        /**
         * Filled and cleared only by loadPage; updateStripRecordDetail changes entries in place.
         */
        final List<Strip> strips = new ArrayList<>();

        class Holder extends RecyclerView.ViewHolder {
            final TextView time, detail, sent;
            final View delete;

            Holder(View v) {
                super(v);
                time = v.findViewById(R.id.tvStripTime);
                detail = v.findViewById(R.id.tvStripDetail);
                sent = v.findViewById(R.id.tvStripSent);
                delete = v.findViewById(R.id.btnStripDelete);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated without attaching, because the RecyclerView adds them itself.
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pocket_strip, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            Strip strip = strips.get(position);
            // The stored UTC instant is shown in this fixed pattern.
            h.time.setText(Utils.UtcInstantToDateString(strip.time, "yyyy-MM-dd HH:mm:ss"));
            // The detail text puts the heart rate and activity on the first line, then the
            // symptoms and the note on lines of their own; each part is skipped when empty. A
            // strip with no heart-rate row shows an empty detail.
            StringBuilder detail = new StringBuilder();
            if (strip.hr != null) {
                detail.append(getString(R.string.heart_rate)).append(": ").append(strip.hr.getHR());
                String activity = UtilityFunctions.getActivityStr(requireContext(), strip.hr.getMode());
                if (!activity.isEmpty()) detail.append(" - ").append(activity);
                String symptoms = UtilityFunctions.getSymptomStr(requireContext(), strip.hr.getAlarm());
                if (!symptoms.isEmpty()) detail.append("\n").append(symptoms);
                if (strip.hr.getNote() != null && !strip.hr.getNote().isEmpty()) detail.append("\n").append(strip.hr.getNote());
            }
            h.detail.setText(detail);
            h.sent.setText(strip.sent ? R.string.sentToServer : R.string.NotSynced);
            // Listeners are set on every bind because holders are reused for other strips, and
            // each lambda captures this position's strip. A click passes the note (or an empty
            // string) and the time to MainActivity's export.
            h.itemView.setOnClickListener(v -> ((MainActivity) requireActivity())
                    .exportToFile(strip.hr != null ? strip.hr.getNote() : "", strip.time, false, true));
            h.delete.setOnClickListener(v -> confirmDelete(strip));
        }

        @Override
        public int getItemCount() {
            return strips.size();
        }
    }
}
