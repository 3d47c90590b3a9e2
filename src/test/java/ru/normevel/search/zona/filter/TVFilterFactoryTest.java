package ru.normevel.search.zona.filter;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.names;
import static ru.normevel.search.Results.params;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.type.SearchParams;

/**
 * The TV page's filters (TVFilterFactory) as the top page selects them and lists the channels through
 * DataProviderFactory, over the stand-in TV server's channels and genres.
 */
class TVFilterFactoryTest {
	@TempDir
	static Path dir;
	private static final AtomicBoolean ADULT = new AtomicBoolean();

	@BeforeAll
	static void start() throws Exception {
		ProgramRun.standIn();
		FilterParams.getInstance().setParamValueProvider("adult", ADULT::get);
		DataProviderFactory.init(dir.toString());
	}

	/** The first page of the TV top, as TopListener asks for it with the family filter on. */
	private static List<String> channels(String filter, String value) throws Exception {
		ZonaSearchProvider.selectFilter("tv", filter, value, true);
		return names(ZonaSearchProvider.searchEntity(SearchParams.newInstance(params("MAX", "60", "OFFSET", "0", "adult", "false")), "tv"));
	}

	@Test
	void genreCountryAndQualityKeepTheirChannels() throws Exception {
		assertEquals(Arrays.asList("Евроспорт 1", "Спорт ТВ", "Футбол 1"), channels("genre", "2"));
		// the adult genre is not offered, so the sport genre stays, until adult items are allowed
		assertEquals(Arrays.asList("Евроспорт 1", "Спорт ТВ", "Футбол 1"), channels("genre", "9"));
		ADULT.set(true);
		assertEquals(Arrays.asList("Ночной канал"), channels("genre", "9"));
		ADULT.set(false);
		assertEquals(6, channels("genre", "0").size());

		assertEquals(Arrays.asList("Евроспорт 1", "Футбол 1"), channels("country", "Франция Украина"));
		List<String> notUkraine = Arrays.asList("Евроспорт 1", "Кино Премьера", "Первый канал", "Россия 1", "Спорт ТВ");
		assertEquals(notUkraine, channels("country", "-Украина"));
		// a country the server doesn't list is not selected
		assertEquals(notUkraine, channels("country", "Атлантида"));
		assertEquals(Arrays.asList("Евроспорт 1", "Кино Премьера", "Спорт ТВ"), channels("quality", "hd"));
		channels("country", "0");
		assertEquals(Arrays.asList("Первый канал", "Россия 1", "Футбол 1"), channels("quality", "sd"));
		assertEquals("{genre=0, country=0, quality=sd}", ZonaSearchProvider.getFilterState("tv").toString());

		// with the server out of reach, a new suite takes the countries from the list the first one stored
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		FilterSuite suite = new FilterSuite(new TVFilterFactory(dir.toString()));
		suite.setFilterState("country", "-Франция", true);
		suite.setFilterState("country", "Атлантида", true);
		assertEquals("-Франция", suite.getFiltersState().get("country"));
		System.setProperty("http.proxyPort", String.valueOf(ProgramRun.standIn().getPort()));
	}
}
