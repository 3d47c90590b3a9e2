package ru.normevel.tv;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Source of channels and schedules for TVSearchProvider, which calls parseTVChannels before
 * parseProgramList.
 */
public interface ITVParser {
	/**
	 * Парсит телеканалы
	 *
	 * @param params параметры парсинга
	 * @return список телеканалов
	 * @throws java.io.IOException ошибка парсинга
	 */
	List<TVChannel> parseTVChannels(final Map params) throws IOException;

	/**
	 * @return обработчик результата поиска
	 */
	ISearchResultHandler getSearchResultHandler();

	/**
	 * Парсит расписания телепередач. Ключ - ID телеканала
	 *
	 * @return расписания, сгруппированные по ID телеканала
	 * @throws java.io.IOException ошибка парсинга
	 */
	Map<String, List<Map<String, Object>>> parseProgramList() throws IOException;
}
