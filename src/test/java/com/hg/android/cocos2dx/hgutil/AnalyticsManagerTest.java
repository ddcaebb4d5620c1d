/*
 * Tests AnalyticsManager with the Google backend by reading back the hits that its tracker stored.
 * hits finds the module's backend in the static map sBackends, reads the hits from its mTracker
 * field, and turns each hit into a sorted string. Events with parameters give one hit per
 * parameter, an ended timed event gives one timing hit per parameter, and the ecommerce call gives
 * a transaction hit and an item hit. The second test shows that init needs the identifier under
 * the module-prefixed key and throws otherwise.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.analytics.Tracker;
import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The game logs through AnalyticsManager; the Google backend's tracker keeps the hits it was sent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
  static final String GOOGLE = "com.hg.android.cocos2dx.hgutil.AnalyticsBackendGoogle";

  /** The hits the module's tracker was sent, fields sorted by name, elapsed times as "ms". */
  static List<String> hits(String module) {
    // The backend is looked up by module name, so the module must have been set up by init
    // beforehand.
    Object backend = ReflectionHelpers.<Map<String, ?>>getStaticField(AnalyticsManager.class, "sBackends").get(module);
    List<String> result = new ArrayList<String>();
    for (Map<String, String> hit : ReflectionHelpers.<Tracker>getField(backend, "mTracker").hits) {
      // Each hit must carry the module's tracking ID, which is then removed so that the expected
      // strings leave it out.
      assertEquals("UA-7", hit.remove("trackingId"));
      // A TreeMap sorts the fields so the strings do not depend on order. Only a value directly
      // followed by variable, which is a timing's elapsed time, becomes "ms". For example,
      // "value=12, variable=level" turns into "value=ms, variable=level", while an event's
      // "value=5" stays as it is.
      result.add(new TreeMap<String, String>(hit).toString().replaceAll("value=\\d+, variable", "value=ms, variable"));
    }
    return result;
  }

  @Test
  public void eventsViewTimingsAndEcommerceReachTheTracker() {
    BehindSignatureCheck.launch();
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("ga.google.application.identifier", "UA-7");
    AnalyticsManager.init(GOOGLE, "ga", params);
    // A LinkedHashMap keeps level before mode, so each event's per-parameter hits come out in that
    // order.
    LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
    p.put("level", "3");
    p.put("mode", "hard");

    AnalyticsManager.logEvent("ga", "start");
    AnalyticsManager.logEventWithValue("ga", "coins", 5);
    AnalyticsManager.logEventWithParameters("ga", "win", p);
    AnalyticsManager.logEventWithParametersAndValue("ga", "score", p, 7);
    AnalyticsManager.enterView("ga", "menu");
    AnalyticsManager.logTimedEventWithParameters("ga", "round", p);
    AnalyticsManager.endTimedEvent("ga", "round");
    // Ending "round" a second time adds no hit, so only two round timings appear.
    AnalyticsManager.endTimedEvent("ga", "round");
    // A timed event without parameters ends as a single timing hit whose variable is the event's
    // name.
    AnalyticsManager.logTimedEvent("ga", "load");
    AnalyticsManager.endTimedEvent("ga", "load");
    // The transaction's revenue is 1.5 × 2 = 3.0, with shipping and tax at 0.0.
    AnalyticsManager.trackEcommercEvent("ga", "order-1", "GooglePlay", 1.5, "gold", "Gold", "EUR", 2);

    assertEquals("[{action=start, category=start, type=event}"
        + ", {action=coins, category=coins, type=event, value=5}"
        + ", {action=level, category=win, label=3, type=event}"
        + ", {action=mode, category=win, label=hard, type=event}"
        + ", {action=level, category=score, label=3, type=event, value=7}"
        + ", {action=mode, category=score, label=hard, type=event, value=7}"
        + ", {screenName=menu, type=screenview}"
        + ", {category=round, label=3, type=timing, value=ms, variable=level}"
        + ", {category=round, label=hard, type=timing, value=ms, variable=mode}"
        + ", {category=load, type=timing, value=ms, variable=load}"
        + ", {affiliation=GooglePlay, currencyCode=EUR, revenue=3.0, shipping=0.0, tax=0.0, transactionId=order-1, type=transaction}"
        + ", {currencyCode=EUR, name=Gold, price=1.5, quantity=2, sku=gold, transactionId=order-1, type=item}]",
        hits("ga").toString());
  }

  @Test
  public void initFailsWithoutTheModulesApplicationIdentifier() {
    BehindSignatureCheck.launch();
    HashMap<String, String> params = new HashMap<String, String>();
    // The key lacks the module's "ga." prefix, so init must throw.
    params.put("google.application.identifier", "UA-7");
    try {
      AnalyticsManager.init(GOOGLE, "ga", params);
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("requires an application identifier"));
    }
  }
}
