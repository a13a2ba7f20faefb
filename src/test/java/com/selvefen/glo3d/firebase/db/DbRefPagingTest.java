/*
 * A Robolectric test that saves models through DbInteractor and reads them back in pages through
 * DbRef's per-user query, ordered by sortAscendingTimestamp. page attaches a single-value
 * listener, converts each child with fillFromDataSnapshot, and idles the main looper so the
 * callback has filled the list before it is returned. The second page starts at the last timestamp
 * of the first and includes it, so the boundary model appears on both pages.
 */
package com.selvefen.glo3d.firebase.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.AuthRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Models saved through DbInteractor come back page by page through DbRef's query into ModelPack. */
@RunWith(RobolectricTestRunner.class)
public class DbRefPagingTest {

    /**
     * Returns up to limit models whose sortAscendingTimestamp is at or after startAt, in timestamp
     * order.
     */
    private List<ModelPack> page(long startAt, int limit) {
        List<ModelPack> packs = new ArrayList<>();
        DbRef.getInstance().getModelsRef(AuthRef.getInstance().getUserId(), startAt, limit)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // A new ModelPack per child, filled from that child's snapshot.
                            ModelPack pack = new ModelPack();
                            pack.fillFromDataSnapshot(child);
                            packs.add(pack);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Without this idle, the listener would not yet have run and the list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return packs;
    }

    @Test
    public void savedModelsArePagedBySortTimestamp() {
        // Creating the user also signs them in; the idle lets that finish, so getUserId() has a
        // value.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret1");
        shadowOf(Looper.getMainLooper()).idle();
        // Saved out of order (300, 100, 200), so the order of results comes from the query, not
        // from insertion.
        long[] timestamps = {300, 100, 200};
        for (int i = 0; i < timestamps.length; i++) {
            ModelPack model = new ModelPack();
            model.id = "m" + i;
            model.name = "Model " + i;
            model.sortAscendingTimestamp = timestamps[i];
            DbInteractor.getInstance().saveNewModel(model);
        }

        // -123 lies below every timestamp, so the first page is m1 (100) and m2 (200).
        List<ModelPack> first = page(-123L, 2);
        assertEquals(2, first.size());
        assertEquals("m1", first.get(0).id);
        assertEquals("Model 2", first.get(1).name);

        // Starting at 200 includes m2 again, followed by m0 (300): the start bound is inclusive.
        List<ModelPack> next = page(first.get(1).sortAscendingTimestamp, 2);
        assertEquals(2, next.size());
        assertEquals("m2", next.get(0).id);
        assertEquals(300L, next.get(1).sortAscendingTimestamp);
    }
}
