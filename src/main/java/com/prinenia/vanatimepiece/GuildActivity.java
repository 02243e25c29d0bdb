/*
 * Lists nine crafting guilds, each with a name, hours, an open or closed status and a live
 * countdown to its next opening or closing. Each row holds a guild index into parallel arrays of
 * open, close and holiday values and of name and hours string ids. The adapter asks VanaTime for
 * the countdown and status at the current time. A Handler redraws all rows on each whole second
 * between onStart and onStop; mContext must be assigned in onCreate before loadResources and the
 * adapter constructor read it.
 */
package com.prinenia.vanatimepiece;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuildActivity extends ListActivity {

    private Context mContext;
    private Handler updateVanaTimer = new Handler(); // Handler for the Vana'diel timer
    /**
     * Parallel per-guild arrays indexed 0..8, in the same order as idName and idHours, passed to
     * VanaTime as the open, close and holiday arguments.
     */
    private long[] openGuild = { 8, 8, 8, 8, 6, 6, 3, 3, 5 };
    private long[] closeGuild = { 23, 23, 23, 23, 21, 21, 18, 18, 20 };
    private int[] holidayGuild = { 6, 2, 3, 4, 0, 0, 4, 5, 7 };

    private int[] idName;
    private int[] idHours;

    private CharSequence resHr;
    private CharSequence resMin;
    private CharSequence resSec;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guild_info);

        mContext = getBaseContext(); // Context
        VanaTime.updateBasisDate(mContext);

        loadResources();

        // Generate the ids for the list
        List<Guild> guilds = new ArrayList<Guild>();

        // One row per entry of the parallel arrays; adding a guild means extending all five arrays
        // and this count.
        for (int i=0; i < 9; i++) {

            guilds.add(new Guild(i));
        }

        // Stablish the adapters
        GuildAdapter guild = new GuildAdapter(guilds, R.layout.item_guild);

        setListAdapter(guild);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first tick comes after 33 ms; later ticks align themselves to whole seconds.
        updateVanaTimer.postDelayed(onUpdateVanaTimer, 33); // start the vana'diel timer
    }

    @Override
    public void onStop() {
        super.onStop();

        updateVanaTimer.removeCallbacks(onUpdateVanaTimer);
    }

    private void loadResources() {
        // auxiliary strings
        resHr = mContext.getString(R.string.label_hours);
        resMin = mContext.getString(R.string.label_minutes);
        resSec   = mContext.getString(R.string.label_seconds);

        // auxiliary guild string array ids
        idName = new int[] { R.string.guild_alchemy, R.string.guild_blacksmith, R.string.guild_boneworking, R.string.guild_goldsmith, R.string.guild_cloth, R.string.guild_woodworking, R.string.guild_leather, R.string.guild_fishing, R.string.guild_cooking };

        // auxiliary hours string array ids
        idHours = new int[] { R.string.guild_alchemy_hours, R.string.guild_blacksmith_hours, R.string.guild_boneworking_hours, R.string.guild_goldsmith_hours, R.string.guild_cloth_hours, R.string.guild_woodworking_hours, R.string.guild_leather_hours, R.string.guild_fishing_hours, R.string.guild_cooking_hours };
    }

    private Runnable onUpdateVanaTimer = new Runnable() {
        public void run() {
            long now = System.currentTimeMillis();

            ((GuildAdapter) getListAdapter()).notifyDataSetChanged();

            // Waits until the next whole second; for example, now = 12345678 ms gives 12346000 -
            // 12345678 = 322 ms.
            long delayTime = (((now / 1000) * 1000) + 1000) - now;
            updateVanaTimer.postDelayed(this, delayTime); // update the vana'diel timer each second
        }
    };

    /**
     * Wraps a guild index so the list carries one object per row.
     */
    private class Guild {

        public int mGuild;

        public Guild(int guild) {

            mGuild = guild;
        }

    }

    public class GuildAdapter extends BaseAdapter {

        private List<Guild> mData;
        private int mLayout;
        private Resources res;

        public GuildAdapter(List<Guild> data, int resource) {

            mData = data;
            mLayout = resource;
            // Reads the activity's mContext, so the adapter must be built after onCreate assigns
            // it.
            res = mContext.getResources();
        }

        public int getCount() {

            return mData.size();
        }

        public Object getItem(int position) {

            return mData.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = View.inflate(mContext, mLayout, null);
                holder = new ViewHolder();
                holder.textName = (TextView) view.findViewById(R.id.text_guild_name);
                holder.textTimer = (TextView) view.findViewById(R.id.text_guild_timer);
                holder.textHours = (TextView) view.findViewById(R.id.text_guild_hours);
                holder.textStatus = (TextView) view.findViewById(R.id.text_guild_status);
                // -1 matches no guild, which forces the first bind to set the name and hours.
                holder.lastGuild = -1;

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Guild info = mData.get(index);

            boolean opened;
            long timer;
            int i = info.mGuild;
            long now = System.currentTimeMillis();

            // Both calls use the same now, so the status and the countdown agree within one
            // redraw.
            timer = VanaTime.getGuildCountdown(now, openGuild[i], closeGuild[i], holidayGuild[i]);
            opened = VanaTime.isGuildOpen(now, openGuild[i], closeGuild[i], holidayGuild[i]);

            // Name and hours change only when a recycled view shows a different guild, so they are
            // set then rather than every second.
            if (holder.lastGuild != i) {
                holder.textName.setText(idName[i]);
                holder.textHours.setText(idHours[i]);

                holder.lastGuild = i;
            }

            holder.textStatus.setTextColor((opened ? res.getColor(R.color.opened) : res.getColor(R.color.closed)));

            if (opened) {
                holder.textStatus.setText(R.string.guild_opened);
            } else {
                holder.textStatus.setText(R.string.guild_closed);
            }

            // Show the seconds counting
            if (timer < 0) {
                // A negative countdown is shown as time until closing, and a non-negative one as
                // time until opening.
                holder.textTimer.setText(makeGuildTimer(Math.abs(timer), false));
            } else {
                holder.textTimer.setText(makeGuildTimer(timer, true));
            }

            return view;
        }

        /**
         * Hours are unpadded, while minutes and seconds are padded to two digits; for example,
         * 3725000 ms gives 1 hour, 02 minutes and 05 seconds, each followed by its label.
         */
        private CharSequence makeGuildTimer(long ms, boolean opensin) {
            StringBuilder timer = new StringBuilder();

            if (opensin) {

                timer.append(mContext.getString(R.string.guild_opens));
            } else {

                timer.append(mContext.getString(R.string.guild_close));
            }

            timer.append(' ');

            timer.append(ms / 3600000L);
    		timer.append(resHr);
            if (((ms / 60000L) % 60) < 10) {
                timer.append('0');
            }
            timer.append((ms / 60000L) % 60);
            timer.append(resMin);
            if (((ms / 1000L) % 60) < 10) {
                timer.append('0');
            }
            timer.append((ms / 1000L) % 60);
            timer.append(resSec);

            return timer;
        }

        class ViewHolder {

            TextView textName;
            TextView textTimer;
            TextView textHours;
            TextView textStatus;
            /**
             * Guild index last bound to this view, or -1 before the first bind.
             */
            int lastGuild;
        }
    }
}
