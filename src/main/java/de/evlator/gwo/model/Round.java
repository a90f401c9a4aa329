package de.evlator.gwo.model;

import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tournament round parsed from JSON, holding its matches in source order; placeholder rounds
 * made by getEmptyRound report isEmpty() true and have no matches.
 */
public class Round {

	public static final Round[] EMPTY_ARRAY = new Round[0];
	
	// constants for fields in json data
	public static final String OBJECT_ATTRIBUTES = "@attributes".intern();
	public static final String ARRAY_MATCH = "match".intern();
	public static final String PROP_NAME = "name".intern();
	public static final String WINNER = "Gewinner".intern();
	public static final String WINNER_QUALI = "Qualifikanten".intern();
	
	
	private boolean isEmpty = false;
	private ArrayList<Match> matches = new ArrayList<Match>();
	private String name;

	private Round(String name) {
		this.name = name;
		isEmpty = true;
	}
	
	protected Round(JSONObject o) throws JSONException {
		this.name = JSONUtils.getStringOrNull(o.getJSONObject(OBJECT_ATTRIBUTES), PROP_NAME);
		// strip surrounding whitespace and line breaks from the name
		if(this.name != null){
			// Only line breaks are removed after trim, so inner spaces stay, e.g. " Final\nA "
			// becomes "FinalA".
			this.name = this.name.trim().replaceAll("[\n\r]", "");
		}
		// "match" may hold an array of matches or a single match object; any other type leaves the
		// round with no matches.
		Object matchValue = o.get(ARRAY_MATCH);
		if(matchValue instanceof JSONArray) {
			JSONArray array = (JSONArray)matchValue;
			if(array != null && array.length() > 0) {
				JSONObject obj;
				int j = array.length();
				Match tmp;
				for(int idx = 0; idx < j; idx ++) {
					obj = array.getJSONObject(idx);
					if(obj != null) {
						// Entries that fail to parse are dropped, so the match count can be lower
						// than the array length.
						tmp = Match.fromObjectNoThrow(obj);
						if(tmp != null) {
							matches.add(tmp);
						}
					}
				}
			}
			
		} else if(matchValue instanceof JSONObject) {
			JSONObject obj = (JSONObject)matchValue;
			if(obj != null) {
				Match tmp = Match.fromObjectNoThrow(obj);
				if(tmp != null) {
					matches.add(tmp);
				}
			}
		}
		
	}
	
	/**
	 * never returns null
	 * @throws JSONException 
	 */
	public static Round fromObject(JSONObject o) throws JSONException {
			return new Round(o);
	}

	/**
	 * catches {@link JSONException} & returns null in this case
	 */
	public static Round fromObjectNoThrow(JSONObject o) {
		Round round = null;
		try {
			round = Round.fromObject(o);
		} catch (JSONException e) {
			Log.e(Round.class, e);
		}
		return round;
	}

	public static Round getEmptyRound() {
		return new Round("NO DATA");
	}

	/**
	 * Erzeugt eine Liste mit leeren Round-Objekten.
	 * @param expectedRounds
	 * @return null, wenn expectedRounds <= 0
	 */
	public static ArrayList<Round> getEmptyArray(int expectedRounds) {
		// Callers must handle null, because a non-positive count returns null rather than an empty
		// list.
		ArrayList<Round> list = null;
		if(expectedRounds > 0){
			list = new ArrayList<Round>();
			for(int idx = 0; idx < expectedRounds; idx ++) {
				list.add(getEmptyRound());
			}
		}
		return list;
	}
	
	public ArrayList<Match> getMatches() {
		return matches;
	}

	public String getName() {
		return name;
	}

	public boolean isEmpty() {
		return isEmpty;
	} 
	
	/**
	 * Copies results from the matches of nowRound back into the matches of previousRound that each
	 * player won. Nothing is done if either round is null or a placeholder.
	 */
	public static void fixGarbageData(Round previousRound, Round nowRound){
		if(previousRound == null || nowRound == null || previousRound.isEmpty() || nowRound.isEmpty()){
			return; //round may not be correct initialized
		}
		else{
			//we start from round now
			//and move result data to last round
			ArrayList<Match> prevMatches = previousRound.getMatches();
			for(Match m : nowRound.getMatches()){
				placeResultsInPrevMatchForPlayer(m, prevMatches);
			}
		}
	}
	
	/**
	 * For each side of m, find the previous match won by that player and copy the results so that
	 * side 1 of the previous match gets the value that belongs to its own team 1.
	 */
	private static void placeResultsInPrevMatchForPlayer(Match m, ArrayList<Match> prevMatches){
		if(m == null || prevMatches == null || prevMatches.size() < 1){
			return; //match may not be correctly initialized
		}
		else{
			if(m.getFullTeam1() != null && !m.getFullTeam1().isEmpty()){
				Match prevMatch = findMatchWithPlayerAsWinner(m.getFullTeam1(), prevMatches);
				if(prevMatch != null){
					// When the player was team 2 in the previous match, the two values are swapped
					// so each lands on the right side.
					if(prevMatch.getFullTeam1() != null && prevMatch.getFullTeam1().equals(m.getFullTeam1())){
						//results have to be ordered so they match on correct sides
						prevMatch.setResultsFromNextMatchLastRoundDataTeam1(m.getResultLastRoundTeam1ForTeam1());
						prevMatch.setResultsFromNextMatchLastRoundDataTeam2(m.getResultLastRoundTeam1ForTeam2());
					}
					else{
						prevMatch.setResultsFromNextMatchLastRoundDataTeam1(m.getResultLastRoundTeam1ForTeam2());
						prevMatch.setResultsFromNextMatchLastRoundDataTeam2(m.getResultLastRoundTeam1ForTeam1());
					}
				}
			}
			if(m.getFullTeam2() != null && !m.getFullTeam2().isEmpty()){
				Match prevMatch = findMatchWithPlayerAsWinner(m.getFullTeam2(), prevMatches);
				if(prevMatch != null){
					if(prevMatch.getFullTeam1() != null && prevMatch.getFullTeam1().equals(m.getFullTeam2())){
						//results have to be ordered so they match on correct sides
						prevMatch.setResultsFromNextMatchLastRoundDataTeam1(m.getResultLastRoundTeam2ForTeam1());
						prevMatch.setResultsFromNextMatchLastRoundDataTeam2(m.getResultLastRoundTeam2ForTeam2());
					}
					else{
						prevMatch.setResultsFromNextMatchLastRoundDataTeam1(m.getResultLastRoundTeam2ForTeam2());
						prevMatch.setResultsFromNextMatchLastRoundDataTeam2(m.getResultLastRoundTeam2ForTeam1());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first match in list order that the player won, or null if there is none.
	 */
	private static Match findMatchWithPlayerAsWinner(String playerName, ArrayList<Match> matches){
		if(playerName == null || playerName.isEmpty() || matches == null || matches.size() <= 0){
			return null;
		}
		else{
			for(Match m : matches){
				if(Match.hasPlayerAsWinner(playerName, m)){
					return m;
				}
			}
		}
		return null;
	}
	
}
