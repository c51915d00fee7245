/*
 * Shows a main screen with a toolbar and a horizontal RecyclerView menu built from MenuEntry
 * objects in menuEntries. The adapter inflates a main_menu_item row per entry, and each holder
 * binds the icon and title for its position. A tap calls that entry's onSelect. onCreate builds a
 * single entry, which opens LiveActivity on top of this screen.
 */
package ps.intro.wizardiptv.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ps.intro.wizardiptv.R;

public class MasterActivity extends AppCompatActivity {

    private TextView expireDateText;
    private RecyclerView menuList;
    private Toolbar toolbar;

    private MenuAdapter menuAdapter;
    private List<MenuEntry> menuEntries;

    /**
     * Keeps the position from the latest bind, so a recycled row's click reaches the entry it now
     * shows.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        private LinearLayout holderLayout;
        private ImageView iconView;
        private TextView titleView;

        public MenuViewHolder(View itemView) {
            super(itemView);

            holderLayout = itemView.findViewById(R.id.holder);
            iconView = itemView.findViewById(R.id.img_item);
            titleView = itemView.findViewById(R.id.txt_title);

            // Only the inner holder layout listens for clicks, not the row's root view.
            holderLayout.setOnClickListener(this);
        }

        /**
         * Reads the icon and title from menuEntries at this position on each bind.
         */
        public void bind(int position) {
            this.position = position;

            iconView.setImageResource(menuEntries.get(position).iconRes);

            titleView.setText(menuEntries.get(position).title);
        }

        @Override
        public void onClick(View v) {
            menuEntries.get(position).onSelect();
        }
    }

    class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {


        /**
         * Inflates without attaching (false), because RecyclerView attaches the row itself.
         */
        public MenuViewHolder inflateHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new MenuViewHolder(inflater.inflate(R.layout.main_menu_item, parent, false));

        }

        public void bindItem(MenuViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Size of menuEntries, read live, so the count matches whatever the list holds when
            // RecyclerView asks.
            Log.i("Items Count: ", "" + menuEntries.size());
            return menuEntries.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            bindItem(holder, position);
        }
    }

    /**
     * Fills menuEntries before attaching the adapter, which reads the list directly. No notify
     * call is made after the list is filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        toolbar = findViewById(R.id.toolbar);
        expireDateText = findViewById(R.id.txt_expire_date);
        menuList = findViewById(R.id.rv_menu);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        menuEntries = new ArrayList<>();

        // onSelect opens LiveActivity without finishing, so BACK returns to this menu.
        MenuEntry live = new MenuEntry() {
            @Override
            public void onSelect() {
                startActivity(new Intent(MasterActivity.this, LiveActivity.class));
            }
        };
        live.itemId = 0;
        live.iconRes = R.mipmap.ic_launcher;
        live.title = getResources().getString(R.string.txt_live_iptv);
        menuEntries.add(live);

        menuAdapter = new MenuAdapter();
        // Horizontal, non-reversed layout, so entries run left to right in list order.
        menuList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        menuList.setAdapter(menuAdapter);

    }

    /**
     * Pairs a title and an icon with an action. Each entry subclasses this and supplies onSelect.
     */
    abstract class MenuEntry {
        public int itemId;
        public String title;
        public int iconRes;

        public abstract void onSelect();
    }
}
