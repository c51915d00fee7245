/*
 * Checks two behaviours of the ChannelRepository singleton against the server the Panel rule
 * starts. The first is how an already fetched channel list is answered again; the second is how
 * favourites are stored per stream id and type. The keep() callbacks append every answer, a list
 * or an exception, to one shared list, so the tests can assert the order and count of answers.
 */
package ps.intro.wizardiptv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ps.intro.wizardiptv.Panel;
import ps.intro.wizardiptv.data.model.Channel;
import ps.intro.wizardiptv.data.model.FavoriteItem;

@RunWith(RobolectricTestRunner.class)
public class ChannelRepositoryTest {

    @Rule
    public final Panel panel = new Panel();
    private final ChannelRepository repository = ChannelRepository.getInstance();
    private final List<Object> answers = new ArrayList<>();

    private ChannelRepository.ChannelListCallback keep() {
        return new ChannelRepository.ChannelListCallback() {
            @Override
            public void onSuccess(List<Channel> result) {
                answers.add(result);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e);
            }
        };
    }

    @Test
    public void aKeptAnswerComesAtOnceAsAListOfItsOwnUnlessAFreshOneIsAsked() throws Exception {
        // The first fetch answers asynchronously: nothing has arrived when the call returns.
        repository.getAllChannels(keep(), false);
        assertTrue(answers.isEmpty());
        // waitFor runs the looper until the list arrives. The list is then cleared, so a later
        // answer that shared this object would show up empty.
        Panel.waitFor(() -> answers.size() == 1);
        ((List<?>) answers.get(0)).clear();

        // With the password now wrong, any new request to the panel would fail. getChannels(-1)
        // still answers synchronously with 6 channels, so it serves the kept list. assertNotSame
        // shows it hands out a separate list, not the one cleared above.
        Panel.storeAccount(panel.host, "wrong");
        repository.getChannels(-1, keep());
        assertEquals(2, answers.size());
        assertEquals(6, ((List<?>) answers.get(1)).size());
        assertNotSame(answers.get(0), answers.get(1));

        // true forces a new request, which fails with the wrong password and arrives as an
        // exception in third place.
        repository.getAllChannels(keep(), true);
        Panel.waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(2) instanceof Exception);
    }

    @Test
    public void favoritesAreKeptPerStreamAndTypeWithTheirTextAsGiven() {
        // The name holds quotes and a semicolon to show that stored text comes back exactly as
        // given. Both entries use stream 7 but differ in type, 1 and 2.
        repository.addFavorite(new FavoriteItem(0, 7, "Bob's \"Best\"; DROP TABLE favorites", "", "1", 1));
        repository.addFavorite(new FavoriteItem(0, 7, "A movie", "", "", 2));
        List<List<FavoriteItem>> found = new ArrayList<>();
        ChannelRepository.FavoritesCallback collect = new ChannelRepository.FavoritesCallback() {
            @Override
            public void onSuccess(List<FavoriteItem> result) {
                found.add(result);
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // found is read right after the call, so getFavorites answers synchronously. Only the type
        // 1 entry comes back.
        repository.getFavorites(1, collect);
        assertEquals(1, found.get(0).size());
        assertEquals("Bob's \"Best\"; DROP TABLE favorites", found.get(0).get(0).name);

        // Removing stream 7 of type 1 leaves the type 2 entry with the same stream id in place.
        repository.removeFavorite(7, 1);
        assertFalse(repository.isFavorite(7, 1));
        assertTrue(repository.isFavorite(7, 2));
    }
}
