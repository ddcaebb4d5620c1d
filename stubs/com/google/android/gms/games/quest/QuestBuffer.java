// Stand-in for Google Play Games services' quest buffer (Google Play Games services cannot be had
// here).
package com.google.android.gms.games.quest;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class QuestBuffer extends DataBuffer<Quest> {
    QuestBuffer(List<Quest> items) {
        super(items);
    }
}
