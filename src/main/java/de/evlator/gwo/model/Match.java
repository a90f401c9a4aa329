/*
 * Builds a match record from a JSON object. Id, title and winner are trimmed and stripped of line
 * breaks, each team string is split at a backslash into two player names, and two comma-separated
 * result strings are parsed into four score lists. Missing team or winner values become empty
 * strings, while a missing id or title stays null. The results_team lists are not filled by
 * parsing; they start empty and are only replaced through the two setters.
 */
package de.evlator.gwo.model;

import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Match
{
		public static final Match [] EMPTY = new Match [0];

		private static final String PROP_ID = "id".intern();
		private static final String PROP_TITLE = "title".intern();
		private static final String PROP_PLAYER_TEAM_1 = "player_1".intern();
		private static final String PROP_PLAYER_TEAM_2 = "player_2".intern();
		private static final String PROP_RESULT_1 = "einzugsergebnis_1".intern();
		private static final String PROP_RESULT_2 = "einzugsergebnis_2".intern();
		private static final String PROP_WINNER = "gewinner".intern();
		/**
		 * The Java literal "\\" is one backslash character, used between two player names.
		 */
		private static final String PLAYER_SEPARATOR = "\\".intern();

		/**
		 * Not filled from JSON; replaced through setResultsFromNextMatchLastRoundDataTeam1 and
		 * setResultsFromNextMatchLastRoundDataTeam2.
		 */
		private ArrayList<String> results_team_1 = new ArrayList<String>();
		private ArrayList<String> results_team_2 = new ArrayList<String>();
		/**
		 * Naming: lastRound_team_X_for_team_Y holds, for result string X, the side Y of each "a:b"
		 * pair.
		 */
		private ArrayList<String> results_lastRound_team_1_for_team_1 = new ArrayList<String>();
		private ArrayList<String> results_lastRound_team_1_for_team_2 = new ArrayList<String>();
		private ArrayList<String> results_lastRound_team_2_for_team_1 = new ArrayList<String>();
		private ArrayList<String> results_lastRound_team_2_for_team_2 = new ArrayList<String>();

		private String id;
		private String title;
		private String team_1_player_1;
		private String team_1_player_2;
		private String team_1_full;
		private String team_2_player_1;
		private String team_2_player_2;
		private String team_2_full;


		private String winner;


		protected Match(JSONObject o)
		throws JSONException
		{
				String tmp;
				this.id = JSONUtils.getStringOrNull(o, PROP_ID);
				if (this.id != null)
				{
						this.id = this.id.trim().replaceAll("[\n\r]", "");
				}
				this.title = JSONUtils.getStringOrNull(o, PROP_TITLE);
				if (this.title != null)
				{
						this.title = this.title.trim().replaceAll("[\n\r]", "");
				}
				int idx;
				tmp = JSONUtils.getStringOrNull(o, PROP_PLAYER_TEAM_1);
				// Example: "A \ B" gives player 1 "A", player 2 "B" and full text "A \ B".
				if (tmp != null && !tmp.isEmpty())
				{
						idx = tmp.indexOf(PLAYER_SEPARATOR);
						if (idx != -1)
						{
								this.team_1_player_1 = tmp.substring(0, idx).trim().replaceAll("[\n\r]", "");
								// The second player starts after the separator; the space behind it
								// goes with trim.
								this.team_1_player_2 = tmp.substring(idx + 1, tmp.length()).trim().replaceAll("[\n\r]", "");
						}
						else
						{
								// Without a separator, player 2 is left null, unlike the
								// empty-string values of the branch below.
								this.team_1_player_1 = tmp.trim().replaceAll("[\n\r]", "");
						}
						this.team_1_full = tmp.trim().replaceAll("[\n\r]", "");
				}
				else
				{
						// A null or empty JSON value sets all three team fields to empty strings.
						this.team_1_full = "";
						this.team_1_player_1 = "";
						this.team_1_player_2 = "";
				}
				tmp = JSONUtils.getStringOrNull(o, PROP_PLAYER_TEAM_2);
				if (tmp != null && !tmp.isEmpty())
				{
						idx = tmp.indexOf(PLAYER_SEPARATOR);
						if (idx != -1)
						{
								this.team_2_player_1 = tmp.substring(0, idx).trim().replaceAll("[\n\r]", "");
								this.team_2_player_2 = tmp.substring(idx + 1, tmp.length()).trim().replaceAll("[\n\r]", "");
						}
						else
						{
								this.team_2_player_1 = tmp.trim().replaceAll("[\n\r]", "");
						}
						this.team_2_full = tmp.trim().replaceAll("[\n\r]", "");
				}
				else
				{
						this.team_2_full = "";
						this.team_2_player_1 = "";
						this.team_2_player_2 = "";
				}
				this.winner = JSONUtils.getStringOrNull(o, PROP_WINNER);
				if (this.winner != null)
				{
						this.winner = this.winner.trim().replaceAll("[\n\r]", "");
				}
				else
				{
						this.winner = "";
				}
				// Result string 1 fills the team_1 lists and result string 2 the team_2 lists,
				// each split into left and right sides.
				this.parseResults(JSONUtils.getStringOrNull(o, PROP_RESULT_1), results_lastRound_team_1_for_team_1, results_lastRound_team_1_for_team_2);
				this.parseResults(JSONUtils.getStringOrNull(o, PROP_RESULT_2), results_lastRound_team_2_for_team_1, results_lastRound_team_2_for_team_2);
		}

		public static Match fromObject(JSONObject o)
		throws JSONException
		{
				return new Match(o);
		}


		/**
		 * Logs a JSONException and returns null instead of throwing.
		 */
		public static Match fromObjectNoThrow(JSONObject o)
		{
				Match match;
				try
				{
						match = fromObject(o);
				}
				catch (JSONException e)
				{
						Log.e(Match.class, e);
						match = null;
				}
				return match;
		}


		private void parseResults(final String results, ArrayList<String> res1, ArrayList<String> res2)
		{
				// Null or empty input leaves the lists empty.
				if (results == null || results.isEmpty())
				{
						return;
				}
				// Empty segments between commas add null to both lists, so positions stay aligned;
				// trailing empty segments are dropped by split.
				String[] res = results.split(",");
				if((res != null) && (res.length > 0))
				{
						if (res1 == null)
						{
							res1 = new ArrayList<String>();
						}
						if (res2 == null)
						{
							res2 = new ArrayList<String>();
						}
						String a;
						String b;
						for(String tmp : res)
						{
								if (tmp == null)
								{
										res1.add(null);
										res2.add(null);
										continue;
								}
								tmp = tmp.trim();
								tmp = tmp.replaceAll("[\n\r]", "");
								if (tmp.length() <= 0)
								{
										res1.add(null);
										res2.add(null);
										continue;
								}
								// parse
								int idx = tmp.indexOf(":");
								if(idx != -1)
								{
										// Only b is cut to its leading digits; a keeps any inner
										// spaces or other characters, and a space right after the
										// colon leaves b empty.
										a = tmp.substring(0, idx);
										a = a.replaceAll("[\n\r]", "");
										b = tmp.substring(idx + 1, tmp.length());
										b = b.replaceAll("[\n\r]", "");
										// Find Non Digits
										Pattern pattern = Pattern.compile("^([0-9])+$");
										Matcher matcher = pattern.matcher(b);
										int indexToIgnore = -1;
										if (!matcher.find())
										{
												for (int i = 0; i < b.length(); i++)
												{
														if (!Character.isDigit(b.charAt(i)))
														{
																indexToIgnore = i;
																break;
														}
												}
										}
										if(indexToIgnore != -1)
										{
												b = b.substring(0, indexToIgnore);
										}
										res1.add(a);
										res2.add(b);
								}
								else
								{
										// A segment without a colon is stored unchanged in both
										// lists.
										res1.add(tmp);
										res2.add(tmp);
								}
						}
				}
		}


		public static boolean hasPlayerAsWinner(final String player, final Match m)
		{
				// Exact, case-sensitive comparison; a null or empty player name never counts as
				// winner.
				return m != null && player != null && !player.isEmpty() && m.getWinner() != null && m.getWinner().equals(player);
		}


		public String getId()
		{
				return this.id;
		}


		public String getTitle()
		{
				return this.title;
		}


		public String getTeam_1_player_1()
		{
				return this.team_1_player_1;
		}


		public String getTeam_1_player_2()
		{
				return this.team_1_player_2;
		}


		public String getTeam_2_player_1()
		{
				return this.team_2_player_1;
		}


		public String getTeam_2_player_2()
		{
				return this.team_2_player_2;
		}


		public String getFullTeam1()
		{
				return this.team_1_full;
		}


		public String getFullTeam2()
		{
				return this.team_2_full;
		}

		public String getWinner()
		{
				return this.winner;
		}

		public ArrayList<String> getResults_team_1()
		{
				return this.results_team_1;
		}

		public ArrayList<String> getResults_team_2()
		{
				return this.results_team_2;
		}
		public void setResultsFromNextMatchLastRoundDataTeam1(ArrayList<String> results)
		{
				this.results_team_1 = results;
		}
		public void setResultsFromNextMatchLastRoundDataTeam2(ArrayList<String> results)
		{
				this.results_team_2 = results;
		}

		public ArrayList<String> getResultLastRoundTeam1ForTeam1()
		{
				return this.results_lastRound_team_1_for_team_1;
		}

		public ArrayList<String> getResultLastRoundTeam1ForTeam2()
		{
				return this.results_lastRound_team_1_for_team_2;
		}

		public ArrayList<String> getResultLastRoundTeam2ForTeam1()
		{
				return this.results_lastRound_team_2_for_team_1;
		}

		public ArrayList<String> getResultLastRoundTeam2ForTeam2()
		{
				return this.results_lastRound_team_2_for_team_2;
		}
}
