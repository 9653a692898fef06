package com.calrivik.clock

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import org.junit.rules.ExternalResource

/** Launches a test's activities and closes them after it, so that none of them runs on into the next test. */
class Launcher : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    fun <A : Activity> launch(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { scenarios += it }

    override fun after() = scenarios.forEach { it.close() }
}
