/*
 * Shows the live categories as a list of check boxes and saves each change at once to the
 * locked-id set in preferences. onCreate sets up the toolbar and an empty adapter, then asks
 * ChannelRepository for the categories, which may already be cached, and swaps them in. Each
 * CategoryHolder reads the stored set when it is bound and writes through setLocked when it is
 * toggled. The set is reread from preferences on every bind, so preferences are the only place
 * this state lives.
 */
package ps.intro.wizardiptv.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.data.ChannelRepository;
import ps.intro.wizardiptv.data.model.Category;
import ps.intro.wizardiptv.widget.SweetAlertDialog;

/**
 * Lists every live category with a check: a checked category is locked, its id kept as a decimal
 * string in SP_VAR_LOCKED_PACKAGES_SET, and LiveActivity and PlayerActivity leave it out.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Starts empty so the adapter can be attached before the categories arrive. On success it is
     * replaced by the delivered copy, not filled in place.
     */
    private List<Category> categories = new ArrayList<>();
    private CategoryAdapter categoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.txt_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView categoryRecycler = findViewById(R.id.rv_categories);
        categoryAdapter = new CategoryAdapter();
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        categoryRecycler.setAdapter(categoryAdapter);

        // With fresh false, a cached list is delivered inside this call. The adapter is already
        // attached by then, so notifyDataSetChanged works whether the answer comes at once or
        // later.
        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> result) {
                categories = result;
                categoryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                SweetAlertDialog dialog = new SweetAlertDialog(SettingsActivity.this, SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(getResources().getString(R.string.txt_error));
                // The "" prefix turns a null message into the text "null" instead of passing null.
                dialog.setContentText("" + e.getMessage());
                dialog.show();
            }
        }, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Set<String> lockedIds() {
        // Returns a new empty set when nothing is stored. Ids are decimal strings, so category 7
        // is stored as "7", and every lookup must convert the same way.
        return AppPrefs.get(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
    }

    private void setLocked(int categoryId, boolean locked) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> ids = new HashSet<>(lockedIds());
        if (locked) {
            ids.add("" + categoryId);
        } else {
            ids.remove("" + categoryId);
        }
        // apply writes to disk later, but the in-memory preferences hold the new set at once, so
        // the next bind already sees it.
        AppPrefs.get(this).edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", ids).apply();
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryHolder(LayoutInflater.from(SettingsActivity.this)
                    .inflate(R.layout.list_item_settings_category, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    class CategoryHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private CheckBox lockedCheck;
        /**
         * Tells the listener which row it belongs to. It changes each time the holder is rebound
         * to another row.
         */
        private int position;

        CategoryHolder(View itemView) {
            super(itemView);
            lockedCheck = itemView.findViewById(R.id.cbx_locked);
        }

        void bind(int position) {
            this.position = position;
            Category category = categories.get(position);
            // The listener is detached while the saved state is shown, so binding writes nothing.
            lockedCheck.setOnCheckedChangeListener(null);
            lockedCheck.setText(category.name);
            lockedCheck.setChecked(lockedIds().contains("" + category.id));
            lockedCheck.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Looks up the category by the position bound at the moment of the click, so a
            // recycled holder writes the id of the row it now shows.
            setLocked(categories.get(position).id, isChecked);
        }
    }
}
