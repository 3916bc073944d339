/*
 * Drives a TV home screen with three modes over one four-column game grid: home (a hero carousel
 * plus a short recommended list), library (the full catalogue filtered by search keyword and
 * category chips) and recent (locally stored games). The homeMode and recentMode flags decide what
 * load, renderHistory, renderCategories and showSlide do. Background threads fetch from CloudApi
 * and post results back to the UI thread, where a result is dropped if the mode changed meanwhile.
 * A pinned cloud desktop entry, marked by CLOUD_DESK_ID, comes first in the home and library grids
 * and the carousel, and opens a session directly instead of a detail page. A bar backed by TvPrefs
 * resumes or ends a parked session, and GameAdapter reports focus and clicks back through preview
 * and open.
 */
package com.prilara.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/** Cloud gaming home: hero + parked bar + search + grid. */
public class MainActivity extends AppCompatActivity {

    /**
     * Category chips in display order; a chip appears only when hit matches at least one loaded
     * game, and each value is both the label and the filter key.
     */
    private static final String[] CATS = {
            "动作", "冒险", "模拟", "角色扮演", "策略", "射击",
            "体育", "休闲", "竞速", "恐怖",
    };
    /**
     * Backing list of the grid: the adapter holds this same list, so every change here must be
     * followed by an adapter notify call.
     */
    private final List<CloudApi.Game> games = new ArrayList<>();
    /**
     * Full library result with the cloud desktop entry first; applyCategory copies the matching
     * part into games, so switching category needs no new request.
     */
    private final List<CloudApi.Game> libraryAll = new ArrayList<>();
    private TextView status;
    private EditText search;
    private GameAdapter adapter;
    /**
     * Selected category value, empty meaning all; it survives reloads, so a new search keeps the
     * current filter.
     */
    private String category = "";

    /**
     * Hero carousel items, with at most six after startCarousel or preview; slide indexes into
     * this list and must stay below its size.
     */
    private final List<CloudApi.Game> slides = new ArrayList<>();
    private int slide;
    /**
     * Main-thread handler that schedules the carousel's auto advance.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Both flags false means library mode; showHome, showLibrary and showRecent are the only
     * places that set them.
     */
    private boolean homeMode = true;
    private boolean recentMode;
    private final Trailer trailer = new Trailer();
    /**
     * Auto-advance step that wraps past the last slide, so with 6 slides index 5 goes to 0; it
     * does nothing outside home, with fewer than two slides or while finishing, and showSlide
     * posts the next step.
     */
    private final Runnable advance = () -> {
        if (!homeMode || slides.size() < 2 || isFinishing()) return;
        slide = (slide + 1) % slides.size();
        showSlide();
    };

    /** 首位固定入口：云电脑。 */
    static final String CLOUD_DESK_ID = "__cloud_desk__";

    /**
     * Builds a fresh pseudo-game for the pinned cloud desktop entry with empty text fields and
     * empty lists; other code recognizes it only by its id, never by object identity.
     */
    private static CloudApi.Game cloudDeskGame() {
        return new CloudApi.Game(
                CLOUD_DESK_ID,
                "☁ 云电脑",
                "每日免费",
                false,
                "纯云桌面，可玩机内已装免费游戏。每日有免费时长。",
                "", "", "", "云电脑", "", "",
                new ArrayList<>(), new ArrayList<>());
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Bound before any view or network work so later CloudApi calls can use this context.
        CloudApi.bind(this);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        search = findViewById(R.id.library_search);

        RecyclerView list = findViewById(R.id.game_list);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        // Focus on a card routes to preview and a confirm routes to open; onBindViewHolder decides
        // which one fires.
        adapter = new GameAdapter(games, this::preview, this::open);
        list.setAdapter(adapter);

        findViewById(R.id.nav_home).setOnClickListener(v -> showHome());
        findViewById(R.id.nav_library).setOnClickListener(v -> showLibrary());
        findViewById(R.id.nav_plan).setOnClickListener(v ->
                startActivity(new Intent(this, CloudPlanActivity.class)));
        findViewById(R.id.nav_earn).setOnClickListener(v ->
                startActivity(new Intent(this, EarnActivity.class)));
        findViewById(R.id.nav_recent).setOnClickListener(v -> showRecent());
        findViewById(R.id.nav_account).setOnClickListener(v ->
                startActivity(new Intent(this, MineActivity.class)));

        findViewById(R.id.park_resume).setOnClickListener(v -> resumeParked());
        findViewById(R.id.park_end).setOnClickListener(v -> endParked());

        findViewById(R.id.library_go).setOnClickListener(v -> runSearch());
        // The keyboard's search and done actions and a hardware Enter all trigger the same search;
        // returning true consumes the event so the editor does not act on it again.
        search.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH ||
                    action == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                runSearch();
                return true;
            }
            return false;
        });

        View hero = findViewById(R.id.hero);
        // D-pad left and right page the hero by hand with wrap-around: with 4 slides, left from 0
        // gives (0 - 1 + 4) % 4 = 3. Only key-down events count, and with fewer than two slides
        // the keys fall through to normal focus movement.
        hero.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || slides.size() < 2) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                slide = (slide + 1) % slides.size();
                showSlide();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                slide = (slide - 1 + slides.size()) % slides.size();
                showSlide();
                return true;
            }
            return false;
        });

        // Starts in home mode, which also triggers the first load.
        showHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.nav_account)).setText(TvPrefs.loggedIn(this) ? "我的 · 已登录" : "我的");
        // Rechecked on every resume because a park may have been recorded or cleared while another
        // screen was on top.
        refreshParkBar();
        refreshVoucherPill();
        // onPause cancelled the timer and trailer, so showing the current slide again restarts
        // both.
        if (homeMode && !slides.isEmpty()) showSlide();
    }

    /** 顶栏试玩券余额：登录后显示余额，未登录显示占位。 */
    private void refreshVoucherPill() {
        TextView pill = findViewById(R.id.voucher_pill);
        // The pill is treated as optional, so a layout without it is simply skipped.
        if (pill == null) return;
        if (!TvPrefs.loggedIn(this)) {
            pill.setText("试玩券 · 未登录");
            return;
        }
        String token = TvPrefs.token(this);
        // The balance request runs off the main thread; the label falls back to a dash on any
        // error, and isFinishing keeps a closing screen from being updated.
        new Thread(() -> {
            try {
                int n = CloudApi.trialVoucherBalance(token);
                runOnUiThread(() -> {
                    if (!isFinishing()) pill.setText("试玩券 × " + n);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing()) pill.setText("试玩券 × —");
                });
            }
        }).start();
    }

    @Override
    protected void onPause() {
        // Stops the auto advance and trailer playback while the screen is hidden; onResume
        // restarts them through showSlide.
        ui.removeCallbacks(advance);
        trailer.stop();
        super.onPause();
    }

    // ---- parked soft resume bar ----

    private void refreshParkBar() {
        View bar = findViewById(R.id.park_bar);
        String sid = TvPrefs.parkSid(this);
        // No stored session id means nothing is parked, so the bar is hidden; a missing name falls
        // back to the generic desktop label.
        if (sid == null || sid.isEmpty()) {
            bar.setVisibility(View.GONE);
            return;
        }
        String name = TvPrefs.parkName(this);
        ((TextView) findViewById(R.id.park_text))
                .setText((name == null || name.isEmpty() ? "云电脑" : name)
                        + " 挂机中，可直接回到原来的桌面");
        bar.setVisibility(View.VISIBLE);
    }

    private void resumeParked() {
        // Resuming needs a login, so a logged-out user is sent to log in and the park record is
        // kept.
        if (!TvPrefs.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        String sid = TvPrefs.parkSid(this);
        if (sid == null || sid.isEmpty()) return;
        // When TvSoftPark still holds the live session, the existing player screen is brought
        // forward with no extras and no server call; the park record is cleared first so the bar
        // disappears.
        if (TvSoftPark.resumeIfAlive(sid)) {
            TvPrefs.clearPark(this);
            refreshParkBar();
            Intent game = new Intent(this, PlayActivity.class);
            game.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(game);
            Toast.makeText(this, "已秒进云电脑", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "正在恢复云电脑…", Toast.LENGTH_SHORT).show();
        // Otherwise the server resumes the session; all park fields are read now on the UI thread
        // so the worker and the new player get one consistent set.
        String token = TvPrefs.token(this);
        String name = TvPrefs.parkName(this);
        String gameId = TvPrefs.parkGame(this);
        boolean trial = TvPrefs.parkTrial(this);
        String orderId = TvPrefs.parkOrder(this);
        String cover = TvPrefs.parkCover(this);
        new Thread(() -> {
            try {
                CloudApi.PlaySession s = CloudApi.resumeSession(token, sid);
                runOnUiThread(() -> {
                    // The park record is cleared on success and on failure alike, so a failed
                    // resume leaves no bar behind.
                    TvPrefs.clearPark(this);
                    refreshParkBar();
                    Intent game = new Intent(this, PlayActivity.class);
                    game.putExtra("sid", s.sessionId);
                    game.putExtra("name", name);
                    game.putExtra("gameId", gameId);
                    game.putExtra("trial", trial);
                    game.putExtra("orderId", orderId);
                    game.putExtra("cover", cover);
                    game.putExtra("resume", true);
                    game.putExtra("login", false);
                    startActivity(game);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    TvPrefs.clearPark(this);
                    refreshParkBar();
                    // Shows the server's message when there is one, otherwise a generic failure
                    // text.
                    Toast.makeText(this, e.getMessage() == null ? "恢复失败" : e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void endParked() {
        String sid = TvPrefs.parkSid(this);
        String token = TvPrefs.token(this);
        // Local state is dropped first so the bar hides at once; the server end call is best
        // effort, runs only with both a session id and a token, and its errors are ignored.
        TvSoftPark.discardAlive(sid);
        TvPrefs.clearPark(this);
        refreshParkBar();
        if (sid != null && !sid.isEmpty() && token != null && !token.isEmpty()) {
            new Thread(() -> {
                try {
                    CloudApi.endSession(token, sid);
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    // ---- home ----

    private void showHome() {
        homeMode = true;
        recentMode = false;
        // The adapter reads this flag when an event fires, so focus previews switch on without a
        // rebind.
        adapter.setHome(true);
        TextView title = findViewById(R.id.page_title);
        if (title != null) title.setText("发现");
        findViewById(R.id.home_top).setVisibility(View.VISIBLE);
        findViewById(R.id.hero).setVisibility(View.VISIBLE);
        findViewById(R.id.search_row).setVisibility(View.GONE);
        findViewById(R.id.search_history).setVisibility(View.GONE);
        findViewById(R.id.cat_row).setVisibility(View.GONE);
        status.setText("继续玩");
        refreshVoucherPill();
        // load sees homeMode true and so fetches the capped recommendation list.
        load("hot", "");
    }

    // ---- library ----

    private void showLibrary() {
        homeMode = false;
        recentMode = false;
        adapter.setHome(false);
        // Leaving home cancels the pending auto advance; showSlide would also refuse to run
        // outside home.
        ui.removeCallbacks(advance);
        TextView title = findViewById(R.id.page_title);
        if (title != null) title.setText("游戏库");
        findViewById(R.id.home_top).setVisibility(View.VISIBLE);
        findViewById(R.id.hero).setVisibility(View.GONE);
        trailer.stop();
        findViewById(R.id.search_row).setVisibility(View.VISIBLE);
        findViewById(R.id.cat_row).setVisibility(View.VISIBLE);
        // Runs after homeMode is cleared, because renderHistory hides the chips in home mode.
        renderHistory();
        search.requestFocus();
        // 库内首位固定云电脑入口。
        status.setText("首位固定：云电脑");
        refreshVoucherPill();
        // Reloads with the search text as typed, untrimmed, unlike runSearch.
        load("hot", search.getText().toString());
    }

    private void showRecent() {
        homeMode = false;
        recentMode = true;
        adapter.setHome(false);
        ui.removeCallbacks(advance);
        TextView title = findViewById(R.id.page_title);
        if (title != null) title.setText("最近玩过");
        findViewById(R.id.home_top).setVisibility(View.VISIBLE);
        findViewById(R.id.hero).setVisibility(View.GONE);
        trailer.stop();
        findViewById(R.id.search_row).setVisibility(View.GONE);
        findViewById(R.id.search_history).setVisibility(View.GONE);
        findViewById(R.id.cat_row).setVisibility(View.GONE);
        // Recent mode uses only locally stored games, with no network request and no cover
        // filling.
        games.clear();
        games.addAll(TvPrefs.recent(this));
        adapter.notifyDataSetChanged();
        status.setText(games.isEmpty() ? "还没有最近玩过的游戏" : "最近玩过");
    }

    private void runSearch() {
        // The trimmed keyword is remembered before loading, and the history row is rebuilt so the
        // new entry shows at once.
        String keyword = search.getText().toString().trim();
        TvPrefs.rememberSearch(this, keyword);
        renderHistory();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the results grid is visible.
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        load("hot", keyword);
    }

    private void renderHistory() {
        LinearLayout history = findViewById(R.id.history_row);
        View row = findViewById(R.id.search_history);
        // Chips are rebuilt from scratch on every call; the row is hidden outside library mode or
        // when there is no history.
        history.removeAllViews();
        List<String> items = TvPrefs.searches(this);
        if (items.isEmpty() || homeMode || recentMode) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        for (String item : items) {
            Button chip = new Button(this);
            chip.setText(item);
            chip.setAllCaps(false);
            chip.setTextColor(0xFFF4F7FB);
            chip.setTextSize(14);
            chip.setBackgroundResource(R.drawable.btn_ghost);
            chip.setFocusable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            chip.setMinWidth(dp(88));
            // A history chip puts its keyword back into the box and runs the search, which records
            // it again.
            chip.setOnClickListener(v -> {
                search.setText(item);
                runSearch();
            });
            history.addView(chip);
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded: at density 2.0, dp(44) is 88
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---- data ----

    private void load(String sort, String keyword) {
        status.setText(homeMode ? "正在加载…" : "正在加载游戏库…");
        // The mode at request time is captured so it can be compared with the mode when the result
        // arrives.
        boolean wantHome = homeMode;
        boolean wantRecent = recentMode;
        new Thread(() -> {
            try {
                // 首页取有限条推荐；游戏库取全部，分类在本地筛选。
                List<CloudApi.Game> fetched = wantHome
                        ? CloudApi.games(sort, keyword, 24)
                        : CloudApi.gamesAll(sort, keyword);
                runOnUiThread(() -> {
                    // A result that arrives after the user switched mode, or while the screen is
                    // finishing, is discarded so it cannot overwrite another mode's grid.
                    if (wantHome != homeMode || wantRecent != recentMode || isFinishing()) {
                        return;
                    }
                    // Home replaces the grid directly with the desktop entry first; the library
                    // path goes through libraryAll so category filtering runs locally.
                    if (wantHome || wantRecent) {
                        games.clear();
                        if (wantHome) {
                            games.add(cloudDeskGame());
                        }
                        games.addAll(fetched);
                        adapter.notifyDataSetChanged();
                        // The empty message depends on the fetched list alone; the pinned desktop
                        // entry is not counted.
                        status.setText(fetched.isEmpty() ? "暂无游戏" : (wantHome ? "继续玩" : "游戏库"));
                    } else {
                        libraryAll.clear();
                        libraryAll.add(cloudDeskGame());
                        libraryAll.addAll(fetched);
                        renderCategories();
                        applyCategory();
                        // The count covers fetched games only and leaves out the pinned entry.
                        status.setText(fetched.isEmpty() ? "暂无游戏" : "游戏库 · " + fetched.size() + " 款");
                    }
                    if (wantHome) startCarousel(fetched);
                    // Runs after every successful load so cards lacking images get details fetched
                    // in the background.
                    fillMissingCovers();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    status.setText("加载失败");
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void renderCategories() {
        LinearLayout box = findViewById(R.id.cat_box);
        View row = findViewById(R.id.cat_row);
        // Rebuilt on every call so the active highlight follows category; hidden outside library
        // mode.
        box.removeAllViews();
        if (homeMode || recentMode) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        // The all chip carries an empty value, which applyCategory treats as no filter.
        addCat(box, "全部", "");
        // 只显示库内至少有一款游戏命中的分类。
        for (String name : CATS) {
            // Stops at the first matching game, so each category adds at most one chip.
            for (CloudApi.Game g : libraryAll) {
                if (hit(g, name)) {
                    addCat(box, name, name);
                    break;
                }
            }
        }
    }

    private void addCat(LinearLayout box, String label, String value) {
        Button chip = new Button(this);
        // A chip is highlighted when its value equals the current category, so the all chip is the
        // highlighted one while category is empty.
        boolean active = category.equals(value);
        chip.setText(label);
        chip.setAllCaps(false);
        chip.setTextSize(15);
        chip.setTextColor(active ? 0xFF04221C : 0xFFF4F7FB);
        chip.setBackgroundResource(active ? R.drawable.btn_primary : R.drawable.btn_ghost);
        chip.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
        lp.setMarginEnd(dp(8));
        chip.setLayoutParams(lp);
        chip.setMinWidth(dp(88));
        // Selecting a chip rebuilds the row to move the highlight and refilters libraryAll without
        // a new request.
        chip.setOnClickListener(v -> {
            category = value;
            renderCategories();
            applyCategory();
        });
        box.addView(chip);
    }

    private void applyCategory() {
        games.clear();
        for (CloudApi.Game g : libraryAll) {
            // The desktop entry passes every filter and keeps its first place.
            if (CLOUD_DESK_ID.equals(g.id)) {
                games.add(g);
                continue;
            }
            if (category.isEmpty() || hit(g, category)) games.add(g);
        }
        adapter.notifyDataSetChanged();
        // A grid holding only the desktop entry counts as empty for the status text.
        if (games.isEmpty() || (games.size() == 1 && CLOUD_DESK_ID.equals(games.get(0).id))) {
            status.setText(category.isEmpty() ? "没有找到游戏" : category + " 暂无");
        } else {
            status.setText(category.isEmpty() ? "游戏库" : category);
        }
    }

    /**
     * Checks for an exact trimmed tag first, then falls back to keywords in the lower-cased name
     * for each known category; a name such as Super RPG becomes super rpg, which contains rpg and
     * so hits 角色扮演. Null tags, null tag entries and a null name are tolerated, and a category
     * outside this list can match only by tag.
     */
    private boolean hit(CloudApi.Game g, String want) {
        if (g.tags != null) {
            for (String tag : g.tags) {
                if (tag == null) continue;
                String t = tag.trim();
                if (want.equals(t)) return true;
            }
        }
        // Lower-casing lets the Latin keywords, all written in lower case, match names in any
        // case.
        String n = g.name == null ? "" : g.name.toLowerCase();
        if ("射击".equals(want)) return has(n, "射击", "绝地", "战地", "使命", "反恐", "csgo", "pubg", "cod", "warzone");
        if ("角色扮演".equals(want)) return has(n, "角色", "原神", "巫师", "rpg", "黑神话");
        if ("策略".equals(want)) return has(n, "策略", "自走棋", "文明", "星际");
        if ("动作".equals(want)) return has(n, "动作", "只狼", "艾尔登", "怪物猎人", "求生");
        if ("体育".equals(want)) return has(n, "体育", "fifa", "nba", "实况");
        if ("竞速".equals(want)) return has(n, "竞速", "赛车", "极品");
        if ("休闲".equals(want)) return has(n, "休闲", "植物", "糖豆", "派对");
        if ("冒险".equals(want)) return has(n, "冒险", "森林", "塞尔达");
        if ("模拟".equals(want)) return has(n, "模拟", "城市", "农场");
        if ("恐怖".equals(want)) return has(n, "恐怖", "生化", "逃生");
        return false;
    }

    /**
     * True when the name contains any key as a substring; with no keys it returns false.
     */
    private boolean has(String name, String... keys) {
        for (String key : keys) {
            if (name.contains(key)) return true;
        }
        return false;
    }

    private void startCarousel(List<CloudApi.Game> fetched) {
        slides.clear();
        // The desktop entry is always slide 0, followed by up to five fetched games: 3 fetched
        // games give 4 slides, 10 give 6.
        slides.add(cloudDeskGame());
        int extra = Math.min(5, fetched.size());
        for (int i = 0; i < extra; i++) slides.add(fetched.get(i));
        slide = 0;
        if (slides.isEmpty()) return;
        showSlide();
        // 后台拉取详情后替换轮播项，失败则保留原项。
        List<String> ids = new ArrayList<>();
        for (CloudApi.Game g : slides) {
            if (!CLOUD_DESK_ID.equals(g.id)) ids.add(g.id);
        }
        // The worker reads a copy, because a focus preview on the UI thread may change slides.
        List<CloudApi.Game> before = new ArrayList<>(slides);
        // Each slide's full detail is fetched in turn; a failed fetch falls back to the matching
        // entry from the copy, so merged keeps the original order.
        new Thread(() -> {
            List<CloudApi.Game> merged = new ArrayList<>();
            merged.add(cloudDeskGame());
            for (String id : ids) {
                try {
                    merged.add(CloudApi.detail(id));
                } catch (Exception e) {
                    for (CloudApi.Game g : before) {
                        if (id.equals(g.id)) {
                            merged.add(g);
                        }
                    }
                }
            }
            runOnUiThread(() -> {
                // Skips the swap when home was left or the screen is finishing; slide is reset to
                // 0 if it no longer fits the new list.
                if (!homeMode || isFinishing() || merged.isEmpty()) return;
                slides.clear();
                slides.addAll(merged);
                if (slide >= slides.size()) slide = 0;
                showSlide();
            });
        }).start();
    }

    private void showSlide() {
        // Every path that changes slide ends here; it does nothing outside home mode, so late
        // timer posts or callbacks cannot draw the hero.
        if (!homeMode || slides.isEmpty() || isFinishing()) return;
        CloudApi.Game g = slides.get(slide);
        TextView name = findViewById(R.id.hero_name);
        TextView meta = findViewById(R.id.hero_meta);
        TextView tag = findViewById(R.id.hero_tag);
        TextView dots = findViewById(R.id.hero_dots);
        ImageView image = findViewById(R.id.hero_image);
        TextureView video = findViewById(R.id.hero_video);

        name.setText(g.name);
        boolean isDesk = CLOUD_DESK_ID.equals(g.id);
        // The desktop entry uses a bundled image and no trailer; the video view is hidden so an
        // earlier trailer does not cover the image.
        if (isDesk) {
            meta.setText("每天免费 30 分钟纯云桌面，可玩机内免费游戏");
            // The counter is one-based: on slide 0 of 4 it reads 1 / 4.
            tag.setText("每日免费  " + (slide + 1) + " / " + slides.size() + "    左右键切换");
            trailer.stop();
            video.setVisibility(View.GONE);
            image.setImageResource(R.drawable.cloud_desk_cover);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            meta.setText(g.platform);
            tag.setText("精选  " + (slide + 1) + " / " + slides.size() + "    左右键切换");
            video.setVisibility(View.VISIBLE);
            // 大图优先 cover，没有再用 poster。
            String cover = g.cover.isEmpty() ? g.poster : g.cover;
            if (!cover.isEmpty()) {
                Glide.with(this).load(cover).centerCrop().into(image);
            } else {
                // Without a picture the previous slide's one (or its pending load) is dropped.
                Glide.with(this).clear(image);
                image.setImageDrawable(null);
            }
            // Starts this game's trailer in the texture view; the dwell time below depends on
            // whether the video string is empty.
            trailer.play(video, g.video);
        }

        // One dot per slide with the current one filled; with 3 slides on index 1 the text is ○  ●
        // ○ once the trailing spaces are trimmed.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < slides.size(); i++) {
            builder.append(i == slide ? "●  " : "○  ");
        }
        dots.setText(builder.toString().trim());

        // Replaced on every slide so a hero click opens the game currently shown.
        findViewById(R.id.hero).setOnClickListener(v -> open(g));

        // Removing before posting keeps a single advance pending, whether this call came from the
        // timer, a key or a preview.
        ui.removeCallbacks(advance);
        // Dwell time in milliseconds: 8 seconds on the desktop entry, 7 for a game without a video
        // and 18 for one with a trailer.
        long delay = CLOUD_DESK_ID.equals(g.id) ? 8000 : (g.video.isEmpty() ? 7000 : 18000);
        ui.postDelayed(advance, delay);
    }

    private void fillMissingCovers() {
        // The worker reads a copy, because the UI thread may clear or refill games meanwhile.
        List<CloudApi.Game> shown = new ArrayList<>(games);
        new Thread(() -> {
            // Only the first 12 grid positions are checked, in order, one request at a time.
            for (int i = 0; i < shown.size() && i < 12; i++) {
                final int index = i;
                CloudApi.Game g = shown.get(i);
                if (CLOUD_DESK_ID.equals(g.id)) continue;
                // 只有海报和封面都为空才请求详情。
                if (!g.poster.isEmpty() || !g.cover.isEmpty()) continue;
                try {
                    CloudApi.Game d = CloudApi.detail(g.id);
                    // A detail that still has no image is ignored.
                    if (!d.poster.isEmpty() || !d.cover.isEmpty()) {
                        runOnUiThread(() -> {
                            // The index comes from the copy, so the card is replaced only if the
                            // live list still holds the same game at that position; otherwise the
                            // result is dropped.
                            if (index < games.size() && games.get(index).id.equals(d.id)) {
                                games.set(index, d);
                                adapter.notifyItemChanged(index);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private void preview(CloudApi.Game g) {
        // Previews only on home, where the hero is shown.
        if (!homeMode) return;
        int at = -1;
        // Looks for the game among the current slides; with duplicate ids the last match wins.
        for (int i = 0; i < slides.size(); i++) {
            if (g.id.equals(slides.get(i).id)) at = i;
        }
        if (at >= 0) {
            slide = at;
            showSlide();
        } else {
            // Show immediately, then load full detail in background.
            slides.add(0, g);
            if (slides.size() > 6) slides.remove(slides.size() - 1);
            slide = 0;
            showSlide();
            new Thread(() -> {
                try {
                    CloudApi.Game d = CloudApi.detail(g.id);
                    runOnUiThread(() -> {
                        // The detail replaces slot 0 only if home is still showing and slot 0
                        // still holds this game, since a later preview may have pushed it aside.
                        if (!homeMode || isFinishing() || slides.isEmpty()) return;
                        if (!g.id.equals(slides.get(0).id)) return;
                        slides.set(0, d);
                        slide = 0;
                        showSlide();
                    });
                } catch (Exception ignored) {
                }
            }).start();
        }
        // Marks the card selected, which makes the next click on it open instead of preview.
        adapter.setCurrent(g.id);
    }

    private void open(CloudApi.Game g) {
        // The desktop entry bypasses the detail page and the play history.
        if (g != null && CLOUD_DESK_ID.equals(g.id)) {
            openCloudDesk();
            return;
        }
        // The game is recorded before the detail page opens, so opening it is enough to count it
        // as played.
        TvPrefs.rememberPlay(this, g);
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", g.id);
        intent.putExtra("name", g.name);
        intent.putExtra("price", g.price);
        intent.putExtra("trial", g.trialable);
        intent.putExtra("summary", g.summary);
        // The detail page gets cover first, falling back to poster.
        intent.putExtra("cover", g.cover.isEmpty() ? g.poster : g.cover);
        startActivity(intent);
    }

    private void openCloudDesk() {
        // Allocation needs a login token, so logged-out users are sent to log in instead.
        if (!TvPrefs.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        status.setText("正在分配云电脑…");
        Toast.makeText(this, "正在进入云电脑…", Toast.LENGTH_SHORT).show();
        String token = TvPrefs.token(this);
        // CloudApi may report queue progress through this callback from its worker thread; each
        // message is posted to the UI as status text and a toast.
        CloudApi.QueueHint queueHint = message -> runOnUiThread(() -> {
            if (isFinishing()) return;
            status.setText(message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
        new Thread(() -> {
            try {
                // 云电脑入口：gameId 为空、非试玩。
                CloudApi.PlaySession play = CloudApi.allocateCloud(token, "", "云电脑", queueHint);
                // A failed allocation is turned into an exception so both failure paths share the
                // catch below.
                if (!play.ok()) {
                    throw new Exception(play.error != null ? play.error : "未分配到云电脑");
                }
                // The intent is built on the worker but started on the UI thread; the resume extra
                // mirrors whether the server reused an existing session.
                Intent intent = new Intent(this, PlayActivity.class);
                intent.putExtra("sid", play.sessionId);
                intent.putExtra("name", "云电脑");
                intent.putExtra("gameId", "");
                intent.putExtra("trial", false);
                intent.putExtra("resume", play.resumed);
                intent.putExtra("login", false);
                intent.putExtra("orderId", "");
                intent.putExtra("cover", "");
                runOnUiThread(() -> {
                    // On success and failure alike the status text goes back to the label of the
                    // current mode.
                    status.setText(homeMode ? "继续玩" : "游戏库");
                    startActivity(intent);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    status.setText(homeMode ? "继续玩" : "游戏库");
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Grid adapter over the activity's own games list; it only reads the list, so the activity
     * owns its content and the matching notify calls.
     */
    static final class GameAdapter extends RecyclerView.Adapter<GameAdapter.Holder> {
        /**
         * Callback shape shared by focus previews and opens.
         */
        interface Click {
            void on(CloudApi.Game game);
        }

        private final List<CloudApi.Game> data;
        private final Click preview;
        private final Click open;
        /**
         * Whether focus and a first click preview instead of opening; listeners read it when the
         * event fires.
         */
        private boolean home = true;
        /**
         * Id of the selected card, never null; an empty string selects nothing.
         */
        private String currentId = "";

        GameAdapter(List<CloudApi.Game> data, Click preview, Click open) {
            this.data = data;
            this.preview = preview;
            this.open = open;
        }

        void setHome(boolean home) {
            this.home = home;
        }

        /**
         * Rebinds every card so the selected state moves to the new id.
         */
        void setCurrent(String id) {
            this.currentId = id == null ? "" : id;
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Card views are reused, so each branch sets or clears every property another item
            // might have left behind.
            CloudApi.Game g = data.get(position);
            holder.name.setText(g.name);
            if (CLOUD_DESK_ID.equals(g.id)) {
                holder.itemView.setBackgroundResource(R.drawable.card_cloud);
                holder.sub.setVisibility(View.VISIBLE);
                holder.sub.setText("每日免费 30 分钟");
                holder.sub.setTextColor(0xFF3DD68C);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.card_bg);
                if (g.trialable) {
                    holder.sub.setVisibility(View.VISIBLE);
                    holder.sub.setText("可试玩券开玩");
                    holder.sub.setTextColor(holder.sub.getResources().getColor(R.color.cyan, null));
                } else {
                    holder.sub.setVisibility(View.GONE);
                }
            }
            // 卡片优先 poster，没有再用 cover。
            String img = g.poster.isEmpty() ? g.cover : g.poster;
            if (CLOUD_DESK_ID.equals(g.id)) {
                // 云电脑封面固定本地图，先清掉复用视图上的 Glide 请求。
                Glide.with(holder.cover).clear(holder.cover);
                holder.cover.setImageResource(R.drawable.cloud_desk_cover);
                holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (!img.isEmpty()) {
                Glide.with(holder.cover).load(img).centerCrop().into(holder.cover);
            } else {
                Glide.with(holder.cover).clear(holder.cover);
                holder.cover.setImageDrawable(null);
            }
            // Selection is matched by id, not by position.
            holder.itemView.setSelected(g.id.equals(currentId));
            // Focus previews only on home and never for the desktop entry.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && home && !CLOUD_DESK_ID.equals(g.id)) preview.on(g);
            });
            // The desktop entry always opens at once; on home the first click on a card previews
            // it and a click on the already selected card opens it; outside home every click
            // opens.
            holder.itemView.setOnClickListener(v -> {
                if (CLOUD_DESK_ID.equals(g.id)) {
                    open.on(g);
                    return;
                }
                if (home && !g.id.equals(currentId)) preview.on(g);
                else open.on(g);
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the card's three views, looked up once when the holder is created.
         */
        static final class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView sub;
            final ImageView cover;

            Holder(View view) {
                super(view);
                name = view.findViewById(R.id.game_name);
                sub = view.findViewById(R.id.game_sub);
                cover = view.findViewById(R.id.game_cover);
            }
        }
    }
}
