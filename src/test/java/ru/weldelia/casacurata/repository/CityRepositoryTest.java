/*
 * Cities and scopes are removed from the server data, so reloading both repositories fails. The
 * lists loaded earlier must then stay as they were.
 */
package ru.weldelia.casacurata.repository;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import ru.weldelia.casacurata.AppTestBase;

import static org.junit.Assert.assertEquals;

public class CityRepositoryTest extends AppTestBase {

    @Test
    public void failedReloadKeepsTheListsLoadedBefore() throws Exception {
        server.data.remove("cities");
        server.data.remove("scopes");
        CityRepository.current().reloadData();
        ScopeRepository.current().reloadData();
        // A second scopes request shows the reload was sent. The sleep and the extra wait give its
        // failure time to be handled.
        waitFor(() -> Collections.frequency(server.requests, "/api/scopes") == 2);
        Thread.sleep(200);
        waitFor(() -> true);

        assertEquals(Arrays.asList("Chișinău", "Bălți", "Cahul"), CityRepository.current().getAllData());
        assertEquals(Arrays.asList("Comerț", "Educație", "Medicină", "IT"), ScopeRepository.current().getAllData());
    }
}
