// The start: does the host app's part for the native modules, under Robolectric, and runs a calls
// file against them. Run it with `examples/run CALLS_FILE`; see README.md for the lines it reads.
package examples

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ca.audioreading.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.runtime.ReactHostImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceIdReceiver
import com.google.firebase.messaging.FcmBroadcastProcessor
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.readerengine.NeuralVoiceFiles
import expo.modules.readerengine.ReaderPlaybackService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The host app's Application: it owns the React host the JS runtime lives in. */
class ReaderHostApplication : Application(), ReactApplication {
  val reactContext by lazy { ReactApplicationContext(this) }
  override val reactHost by lazy { ReactHostImpl(this, reactContext) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ReaderHostApplication::class)
class ReaderHost {
  @Test
  fun run() {
    val calls = System.getProperty("reader.calls") ?: return
    Host(System.out::println).apply { start() }.apply { run(File(calls).readLines()) }.shutdown()
  }
}

/** Loads the modules, feeds them the lines of a calls file and prints what comes back. */
class Host(private val print: (String) -> Unit) {
  companion object {
    /** The modules the app registers, loaded when they are in the build. */
    val moduleClasses = listOf(
      "expo.modules.readerengine.ReaderEngineModule",
      "expo.modules.readerengine.CloudTransferModule",
      "expo.modules.readerengine.LibraryBackupModule",
    )
  }

  val application = RuntimeEnvironment.getApplication() as ReaderHostApplication
  lateinit var activity: MainActivity
  val modules = linkedMapOf<String, Module>()
  val services = linkedMapOf<Class<*>, ServiceController<out Service>>()
  private val pending = mutableListOf<HostPromise>()
  private val posted = mutableMapOf<Int, String>()
  /**
   * Fields of earlier JSON results, which later lines name as ${key} (raw) or ${key:q} (a JSON string);
   * ${FILES} is the app's files folder.
   */
  val vars = mutableMapOf("PWD" to (System.getProperty("reader.dir") ?: File("").absolutePath), "FILES" to application.filesDir.path)
  private var nextStartId = 1
  private var activitiesStarted = 0

  inner class HostPromise(val label: String) : Promise {
    var settled = false
    var value: Any? = null
    var failure: String? = null

    override fun resolve(value: Any?) = settle { this.value = value }

    override fun reject(code: String, message: String?, cause: Throwable?) = settle { failure = "$code: $message" }

    private fun settle(block: () -> Unit) {
      if (settled) return
      settled = true
      block()
      print(if (failure != null) "$label !! $failure" else "$label -> ${abbreviate(format(value))}")
      runCatching { JSONObject(format(value)) }.getOrNull()?.let { json ->
        json.keys().forEach { key -> vars[key] = json.get(key).toString() }
      }
    }
  }

  fun start() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
      application,
      Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    SystemVoiceShadow.install()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    vars["FILES"] = application.filesDir.path
    networkValidated()
    application.reactContext.onHostResume(activity)
    HeadlessJsTaskContext.runtime = { _, id, name, data ->
      print("task $name ${format(data)} (task $id)")
      // The JS task gets its data: later lines name its fields, and the task id as ${task}.
      data.toHashMap().forEach { (key, value) -> vars[key] = value.toString() }
      vars["task"] = id.toString()
    }
    for (name in moduleClasses) {
      val type = runCatching { Class.forName(name) }.getOrNull() ?: continue
      val module = type.getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(application.reactContext, activity).apply {
        eventListener = { _, event, body -> print("event $event ${format(body)}") }
      }
      modules[module.declared.name] = module
    }
    modules.values.forEach { module ->
      module.declared.onCreate.forEach { it() }
      // JS listens to every event the module lists.
      module.declared.events.forEach { event -> module.declared.onStartObserving[event]?.forEach { it() } }
      module.declared.onStartObserving[null]?.forEach { it() }
    }
    settle()
  }

  fun run(lines: List<String>) {
    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      print("> $line")
      step(Regex("""\$\{(\w+)(:q)?\}""").replace(line) { match ->
        val value = vars[match.groupValues[1]] ?: error("No value for ${match.value}")
        if (match.groupValues[2].isEmpty()) value else JSONObject.quote(value)
      })
      settle()
    }
    pending.filter { !it.settled }.forEach { print("${it.label} (still pending)") }
  }

  fun step(line: String) {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when (word) {
      "intent" -> deliver(intent(JSONObject(rest)))
      "result" -> {
        val parts = rest.split(Regex("\\s+"))
        val code = when (parts[1]) { "ok" -> Activity.RESULT_OK; "cancelled" -> Activity.RESULT_CANCELED; else -> parts[1].toInt() }
        val data = parts.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) }
        modules.values.forEach { module ->
          module.declared.onActivityResult.forEach { it(activity, OnActivityResultPayload(parts[0].toInt(), code, data)) }
        }
      }
      "foreground" -> modules.values.forEach { module -> module.declared.onForeground.forEach { it() } }
      "background" -> modules.values.forEach { module -> module.declared.onBackground.forEach { it() } }
      "idle" -> idle(rest.toLong())
      "work" -> runWork()
      "stop" -> stopService(rest)
      "begin" -> begin(rest.substringBefore(' '), JSONArray(rest.substringAfter(' ', "[]")))
      "open" -> open(rest)
      "serve" -> serve()
      "respond" -> responses[rest.substringBefore(' ')] = JSONObject(rest.substringAfter(' '))
      "set" -> System.setProperty(rest.substringBefore(' '), rest.substringAfter(' '))
      "share" -> share(rest)
      "document" -> serveDocument(Uri.parse(rest))
      "media" -> media(rest)
      "sql" -> sql(rest.substringBefore(" [").trim(), rest.substringAfter(" [", "").let { if (it.isEmpty()) JSONArray() else JSONArray("[$it") })
      "taskdone" -> HeadlessJsTaskContext.getInstance(application.reactHost.currentReactContext!!).finishTask(rest.toInt())
      "action" -> action(rest.substringBefore(' ').toInt(), rest.substringAfter(' '))
      "voice" -> installVoice(rest)
      "trust" -> trustVoices()
      "file" -> serveFile(rest.substringBefore(' '), rest.substringAfter(' ').substringBefore(' '), JSONObject(rest.substringAfter(' ').substringAfter(' ', "{}")))
      "network" -> network(rest)
      "push" -> push(rest.substringBefore(' '), rest.substringAfter(' '))
      "firebase" -> firebase()
      "message" -> message(JSONObject(rest))
      "token" -> newToken(rest)
      "works" -> works()
      else -> call(word, if (rest.isEmpty()) JSONArray() else JSONArray(rest))
    }
  }

  /**
   * Calls `Module.function` with JSON arguments and waits (up to 20 s of real time) for its promise, or
   * until the call starts an activity, which leaves the next move to the user (a picker, a browser).
   */
  fun call(target: String, arguments: JSONArray): HostPromise {
    val promise = begin(target, arguments)
    val deadline = System.currentTimeMillis() + 20_000
    val started = activitiesStarted
    while (!promise.settled && activitiesStarted == started && System.currentTimeMillis() < deadline) tick(10)
    return promise
  }

  /** Calls `Module.function` without waiting for it: its result is printed when it settles. */
  fun begin(target: String, arguments: JSONArray): HostPromise {
    val module = modules[target.substringBefore('.')] ?: error("No module ${target.substringBefore('.')}")
    val function = module.declared.asyncFunctions[target.substringAfter('.')] ?: error("No function $target")
    return HostPromise(target).also { promise ->
      pending += promise
      function.call((0 until arguments.length()).map { arguments.get(it) }, promise)
    }
  }

  /** Plays the browser: requests the URL and prints the status it answers with. */
  fun open(url: String) {
    val connection = URL(url).openConnection() as HttpURLConnection
    print("status ${connection.responseCode}")
    connection.disconnect()
  }

  /** Taps the action with this title on the posted notification with this id. */
  private var server: MockWebServer? = null
  /** What the local server answers at each path: `status`, `headers`, `body` (text or JSON), `delayMs`. */
  val responses = mutableMapOf<String, JSONObject>()

  /** Starts a local server that answers with `responses`; `${server}` names its address. */
  fun serve() {
    val started = MockWebServer().apply {
      dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
          files[request.requestUrl!!.encodedPath]?.let { return fileResponse(it, request) }
          val json = responses[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
          return MockResponse().setResponseCode(json.optInt("status", 200)).setBody(json.opt("body")?.toString() ?: "")
            .setHeadersDelay(json.optLong("delayMs"), TimeUnit.MILLISECONDS).apply {
              json.optJSONObject("headers")?.let { headers -> headers.keys().forEach { setHeader(it, headers.getString(it)) } }
            }
        }
      }
      start()
    }
    server = started
    vars["server"] = started.url("/").toString().trimEnd('/')
    print("server ${vars["server"]}")
  }

  /** Files the local server serves, by path: the bytes, and the options of the `file` line. */
  private val files = mutableMapOf<String, Pair<ByteArray, JSONObject>>()
  /** Requests for served files, printed on the host's thread. */
  private val fileRequests = ConcurrentLinkedQueue<String>()

  /**
   * The local server serves [source] (a file, or a number of zero bytes) at [path] and answers a Range
   * request with the part asked for; option `cut` breaks the next answer off after that many bytes,
   * `bytesPerSecond` slows the answers down.
   */
  fun serveFile(path: String, source: String, options: JSONObject) {
    files[path] = (source.toIntOrNull()?.let { ByteArray(it) } ?: File(source).readBytes()) to options
  }

  private fun fileResponse(served: Pair<ByteArray, JSONObject>, request: RecordedRequest): MockResponse {
    val (bytes, options) = served
    val range = request.getHeader("Range")
    fileRequests += "request ${request.requestUrl!!.encodedPath}" + (range?.let { " Range: $it" } ?: "")
    val start = range?.let { Regex("""bytes=(\d+)-""").matchEntire(it)!!.groupValues[1].toInt() } ?: 0
    val cut = options.remove("cut") as Int?
    val body = okio.Buffer().write(bytes, start, minOf(bytes.size - start, cut ?: Int.MAX_VALUE))
    return MockResponse().setResponseCode(if (range != null) 206 else 200).setBody(body).apply {
      if (range != null) setHeader("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
      if (cut != null) setHeader("Content-Length", bytes.size - start).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
      if (options.has("bytesPerSecond")) throttleBody(options.getLong("bytesPerSecond"), 1, TimeUnit.SECONDS)
    }
  }

  /** Copies [source] (a file, or a number of zero bytes) to [path] in the app's data folder, as adb would. */
  fun push(source: String, path: String) {
    val target = File(application.dataDir, path).apply { parentFile!!.mkdirs() }
    source.toLongOrNull()?.let { size -> java.io.RandomAccessFile(target, "rw").use { it.setLength(size) } } ?: File(source).copyTo(target, true)
  }

  fun deliver(intent: Intent) {
    activity.intent = intent
    modules.values.forEach { module -> module.declared.onNewIntent.forEach { it(intent) } }
  }

  /** Lets loopers, coroutines and players run for the given time. */
  fun idle(millis: Long) {
    var left = millis
    while (left > 0) {
      val step = minOf(left, 50)
      tick(step)
      left -= step
    }
  }

  private fun tick(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    Thread.sleep(minOf(millis, 10))
    settle()
  }

  /** Runs every enqueued WorkManager job as if its delay and constraints were met. */
  fun runWork() {
    val driver = WorkManagerTestInitHelper.getTestDriver(application)!!
    val work = WorkManager.getInstance(application)
      .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
    work.forEach { info ->
      if (info.constraints.requiredNetworkType == NetworkType.UNMETERED && !unmetered) {
        print("work ${info.tags.firstOrNull { !it.contains('.') } ?: info.id} waits for an unmetered network")
        return@forEach
      }
      print("work ${info.tags.firstOrNull { !it.contains('.') } ?: info.id}")
      driver.setAllConstraintsMet(info.id)
      driver.setInitialDelayMet(info.id)
    }
  }

  /** Does Android's part that Robolectric leaves out, and prints what the code started or posted. */
  fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) print(fileRequests.poll() ?: break)
    val shadowApp = shadowOf(application)
    while (true) {
      val started = shadowApp.nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: break
      print("activity ${describe(started)}")
      activitiesStarted++
    }
    services.entries.removeIf { (type, controller) ->
      val stopped = shadowOf(controller.get()).isStoppedBySelf || shadowApp.nextStoppedService?.component?.className == type.name
      if (stopped) {
        print("service stopped ${type.simpleName}")
        controller.destroy()
      }
      stopped
    }
    while (true) {
      val started = shadowApp.nextStartedService ?: break
      print("service ${describe(started)}")
      startService(started)
    }
    application.getSystemService(NotificationManager::class.java).activeNotifications.forEach { posted ->
      val extras = posted.notification.extras
      val text = "${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}" +
        (posted.notification.actions?.joinToString("") { " [${it.title}]" } ?: "")
      if (this.posted[posted.id] != text) {
        this.posted[posted.id] = text
        print("notification ${posted.id} $text")
      }
    }
  }

  /** Sends a transport command to the playback session, as a headset or the system's media controls do. */
  fun media(command: String) {
    val session = checkNotNull(expo.modules.readerengine.ReaderPlaybackService.instance) { "The engine is not running." }.session
    val future = androidx.media3.session.MediaController.Builder(application, session.token).buildAsync()
    while (!future.isDone) tick(10)
    val controller = future.get()
    when (command) {
      "play" -> controller.play()
      "pause" -> controller.pause()
      "next" -> controller.seekToNextMediaItem()
      "previous" -> controller.seekToPreviousMediaItem()
      else -> error("No media command $command")
    }
    idle(50)
    controller.release()
  }

  /** Ends the app: modules are destroyed, then the services still running. */
  fun shutdown() {
    modules.values.forEach { module -> module.declared.onDestroy.forEach { it() } }
    services.values.forEach { it.destroy() }
    services.clear()
    messagingService?.destroy()
    FirebaseApp.getApps(application).forEach { it.delete() }
    server?.shutdown()
  }

  /** Destroys a running service, as the system does when it reclaims one. */
  fun stopService(name: String) {
    val type = services.keys.firstOrNull { it.simpleName == name } ?: error("No running service $name")
    services.remove(type)!!.destroy()
    print("service stopped $name")
  }

  /** Another app shares a file with the reader: prints its content URI, which later lines name as ${shared}. */
  fun share(path: String) {
    val uri = SharedFiles.share(File(path).absoluteFile).toString()
    vars["shared"] = uri
    print("shared $uri")
  }

  /** Plays a documents app that holds [uri]: what the code writes there is kept, and reads give it back. */
  fun serveDocument(uri: Uri) {
    val file = File.createTempFile("document", null).apply { deleteOnExit() }
    val resolver = shadowOf(application.contentResolver)
    resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
    resolver.registerInputStreamSupplier(uri) { file.inputStream() }
  }

  /** Whether the device's network is unmetered (Wi-Fi); it starts metered. */
  private var unmetered = false

  /** The device moves to a `metered` or an `unmetered` network. */
  fun network(kind: String) {
    unmetered = when (kind) { "metered" -> false; "unmetered" -> true; else -> error("No network $kind") }
    val type = if (unmetered) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    shadowOf(application.getSystemService(ConnectivityManager::class.java))
      .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    networkValidated()
  }

  /** The device's network reaches the internet, as WorkManager's network constraint asks. */
  private fun networkValidated() {
    val connectivity = application.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
  }

  /** Runs one statement on the app's database (files/SQLite/reader.db), with values bound, as the JS app's expo-sqlite would. */
  fun sql(statement: String, values: JSONArray = JSONArray()) {
    val file = File(application.filesDir, "SQLite/reader.db").apply { parentFile!!.mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      db.execSQL(statement, Array<Any?>(values.length()) { values.get(it) })
    }
  }

  /** Taps the action titled [title] of posted notification [id]: its PendingIntent is sent. */
  fun action(id: Int, title: String) {
    val posted = application.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.id == id }
      ?: error("No notification $id")
    (posted.notification.actions?.firstOrNull { it.title == title } ?: error("No action $title")).actionIntent.send()
    awaitReceivers()
  }

  /** The system keeps a broadcast open until a receiver that went async finishes it: so does the host. */
  private fun awaitReceivers() {
    settle()
    val deadline = System.currentTimeMillis() + 20_000
    shadowOf(application).registeredReceivers.map { shadowOf(it.broadcastReceiver) }.filter { it.wentAsync() }.forEach { receiver ->
      val finished = shadowOf(receiver.originalPendingResult).future
      while (!finished.isDone && System.currentTimeMillis() < deadline) tick(10)
    }
  }

  /** A voice's download has finished: its files (the tiny test models) lie where the voice reads them. */
  fun installVoice(model: String) {
    NeuralVoiceFiles.install(application, model)
  }

  /** The tiny models cannot match the pinned SHA-256s: marks the engine's voices as hashed, as the tests do. */
  fun trustVoices() {
    val engine = checkNotNull(ReaderPlaybackService.instance) { "The engine is not running." }
    listOfNotNull(engine.neural, engine.ladder.supertonicVoice, engine.ladder.fastVoice).forEach(NeuralVoiceFiles::trust)
  }

  /**
   * Initialises Firebase as the app's google-services setup would, with test options (no real project). Without
   * manifest merging the Firebase AARs' component registrars are missing: the host declares them.
   */
  fun firebase() {
    val registrars = listOf("messaging.FirebaseMessagingRegistrar", "installations.FirebaseInstallationsRegistrar", "datatransport.TransportRegistrar")
    shadowOf(application.packageManager).addOrUpdateService(ServiceInfo().apply {
      packageName = application.packageName
      name = "com.google.firebase.components.ComponentDiscoveryService"
      metaData = Bundle().apply { registrars.forEach { putString("com.google.firebase.components:com.google.firebase.$it", "com.google.firebase.components.ComponentRegistrar") } }
    })
    val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("reader-host").setGcmSenderId("1")
      .setApiKey("A" + "0".repeat(38)).build()
    print("firebase ${FirebaseApp.initializeApp(application, options).name}")
  }

  /**
   * The push service delivers a data message (`data`; `priority` `high` marks it for the foreground) to the push
   * receiver of the messaging library, which hands it on to the app's messaging service.
   */
  fun message(json: JSONObject) {
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(application.packageName)
      .putExtra("google.message_id", "message-${++messages}").putExtra("from", "1")
    json.optJSONObject("data")?.let { data -> data.keys().forEach { intent.putExtra(it, data.getString(it)) } }
    json.optString("priority").takeIf { it.isNotEmpty() }?.let { intent.putExtra("google.delivered_priority", it).putExtra("google.original_priority", it) }
    if (json.optString("priority") == "high") intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
    val service = messaging()
    application.sendBroadcast(intent)
    // The receiver hands a message to a bound service and waits for it; one it starts is waited for here.
    awaitReceivers()
    settle()
    val deadline = System.currentTimeMillis() + 20_000
    while (services.keys.any { it.name == service } && System.currentTimeMillis() < deadline) tick(10)
  }
  private var messages = 0

  /** The push token changes: the messaging library hands the new one to the app's messaging service. */
  fun newToken(token: String) {
    messaging()
    val handed = FcmBroadcastProcessor(application).process(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
    val deadline = System.currentTimeMillis() + 20_000
    while (!handed.isComplete && System.currentTimeMillis() < deadline) tick(10)
  }

  /**
   * The messaging library's manifest part (its push receiver), merged into the app's, and Android's binding of the
   * app's messaging service, which the library binds to hand it messages. Gives the service's class name.
   */
  private fun messaging(): String {
    val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.packageName)
    val name = application.packageManager.resolveService(event, 0)!!.serviceInfo.name
    if (messagingService != null) return name
    // The app's process starts here: the library's static connection to an earlier host's service is gone.
    FcmBroadcastProcessor.reset()
    application.registerReceiver(FirebaseInstanceIdReceiver(), IntentFilter("com.google.android.c2dm.intent.RECEIVE"), Context.RECEIVER_EXPORTED)
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildService(Class.forName(name) as Class<Service>, event).create().also { messagingService = it }
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(event, ComponentName(application, name), controller.get().onBind(event))
    return name
  }
  private var messagingService: ServiceController<out Service>? = null

  /** Prints each WorkManager work with its state and the attempts it has had. */
  fun works() {
    WorkManager.getInstance(application).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get().forEach { info ->
      print("work ${info.tags.firstOrNull { !it.contains('.') } ?: info.id} ${info.state} (attempt ${info.runAttemptCount})")
    }
  }

  private fun startService(intent: Intent) {
    val type = runCatching { Class.forName(intent.component!!.className) }.getOrNull() ?: return
    @Suppress("UNCHECKED_CAST")
    val controller = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
    controller.withIntent(intent).startCommand(0, nextStartId++)
  }

  private fun describe(intent: Intent): String = buildString {
    append(intent.component?.shortClassName ?: intent.action ?: "?")
    intent.action?.takeIf { intent.component != null }?.let { append(" action=$it") }
    intent.data?.let { append(" data=$it") }
    intent.type?.let { append(" type=$it") }
    intent.extras?.let { extras ->
      extras.keySet().sorted().forEach { key ->
        // An intent inside an extra (a chooser's target) is described in brackets.
        val value = extras.get(key)
        append(" $key=${if (value is Intent) "[${describe(value)}]" else value}")
      }
    }
  }

  private fun intent(json: JSONObject) = Intent(json.optString("action", Intent.ACTION_VIEW)).apply {
    json.optString("data").takeIf { it.isNotEmpty() }?.let { data -> setDataAndType(Uri.parse(data), json.optString("type").ifEmpty { null }) }
    if (!json.has("data")) json.optString("type").takeIf { it.isNotEmpty() }?.let { type = it }
    json.optString("stream").takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
    json.optJSONObject("extras")?.let { extras ->
      extras.keys().forEach { key ->
        when (val value = extras.get(key)) {
          is Boolean -> putExtra(key, value)
          is Int -> putExtra(key, value)
          else -> putExtra(key, value.toString())
        }
      }
    }
  }

  /** Shortens the base64 of data URLs in printed results: a page image is megabytes of text. */
  private fun abbreviate(text: String) =
    Regex("""(data:[\w/.+\\-]+;base64,)[A-Za-z0-9+/=\\]{80,}""").replace(text) { "${it.groupValues[1]}...(${it.value.length} chars)" }

  fun format(value: Any?): String = when (value) {
    null, Unit -> "null"
    is String -> value
    is WritableMap -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is android.os.Bundle -> JSONObject(value.keySet().associateWith { value.get(it) }).toString()
    is Collection<*> -> JSONArray(value).toString()
    else -> value.toString()
  }
}
