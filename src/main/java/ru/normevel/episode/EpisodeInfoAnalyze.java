package ru.normevel.episode;

import java.util.List;

/**
 * What EpisodeInfo.analyzeFileEpisodeInfo found in one file name. infos is null when no episode
 * number was seen at all. info is set when exactly one expected episode fits; otherwise error says
 * why: "few infos" when several expected episodes fit (they are all in infos).
 */
public class EpisodeInfoAnalyze {

	private final List<EpisodeInfo> infos;
	private final EpisodeInfo info;
	private final String error;

	EpisodeInfoAnalyze(List<EpisodeInfo> infos, EpisodeInfo info, String error) {
		this.infos = infos;
		this.info = info;
		this.error = error;
	}

	public List<EpisodeInfo> getInfos() {
		return infos;
	}

	public EpisodeInfo getInfo() {
		return info;
	}

	public String getError() {
		return error;
	}
}
