/*
 * Turns English text into 24 kHz mono 16-bit WAV files by running a downloaded ONNX speech model
 * on the CPU, and reports how text offsets line up with audio samples. Downloads go through
 * NeuralAssetDownloader. `runtime` checks that the files are installed, hashes them once per
 * process, and loads the voice table, phonemizer and session on first use. `synthesizeTimed`
 * splits text into windows, runs one inference per window and streams the PCM after a reserved
 * header. Synchronized methods serialize model state, while the cancellation epoch and the active
 * run let another thread stop work. Benchmarks store timing in preferences for later generation
 * estimates.
 */
package expo.modules.readerengine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * speedPrior is passed to every inference as the model's speed input. runtimeThreads, when given,
 * overrides the stored thread preference.
 */
class KittenOnnxVoice(private val context: Context,private val speedPrior:Float=SPEED_PRIOR,private val runtimeThreads:Int?=null,private val model:String=MODEL):EnhancedVoice{
override fun maxSpeed()=0.0
override fun eligible()=false
/**
 * TreeMap orders the pronunciation rules by key, so equal rule sets always give the same identity
 * string. A change to the thread count or speed prior also changes the identity.
 */
override fun cacheIdentity():String{return "$model|$REVISION|2|pronunciation:9|${preset.cacheName}|$speedPrior|word-timing:2|tail-quarter-v2:$TAIL_TRIM|500|cpu|${threads()}|${TreeMap(pronunciationRules)}"}
override fun speaks(language:String)=super.speaks(language)
override fun unsupportedLetter()=EnglishPhonemizer.Companion::foreignLetter
init{require(speedPrior.isFinite()&&speedPrior>=0.5f&&speedPrior<=2f){"Experimental synthesis pace must be between 0.5 and 2."}
if(runtimeThreads!=null)require(runtimeThreads in 1..8)}
private val preset=KittenVoicePresets.forModel(model)
private val assets=NeuralModelAssets.forModel(model).assets
private val dir=File(context.filesDir,"voices/$model")
private val prefs=context.getSharedPreferences(preset.preferenceName,Context.MODE_PRIVATE)
private var session:OrtSession?=null
private var voice=FloatArray(0)
private var frontend:EnglishPhonemizer?=null
@Volatile private var downloadAttempt:DownloadAttempt?=null
/**
 * Stored generation marker for the installed files; `refreshAssetGeneration` compares it with
 * preferences to notice a reinstall.
 */
private var assetGeneration=prefs.getString("assetsGeneration","").orEmpty()
@Volatile private var pronunciationRules=emptyMap<String,String>()
/**
 * Installed means the `verified` marker holds REVISION and every asset has exactly its expected
 * byte length. Hashes are checked separately in `runtime`.
 */
private fun installed():Boolean{if(!(File(dir,"verified").exists()&&File(dir,"verified").readText()==REVISION))return false
return assets.all{File(dir,it.local).length()==it.bytes}}
/**
 * Each cancellation bumps this counter. Work captures the value at its start, and `checkAttempt`
 * throws once it differs: for example, a synthesis captures 5, a cancel raises it to 6, and the
 * next check throws CancellationException.
 */
private val cancellationEpoch=AtomicLong()
private fun checkAttempt(value:Long){if(value!=cancellationEpoch.get())throw CancellationException("Kitten work cancelled.")}
@Volatile private var activeRun:OnnxSessions.Run?=null
/**
 * Skips re-hashing the assets after the first successful check. It is reset whenever the session
 * is released.
 */
private var verifiedThisProcess=false
private var testingThreads:Int?=null
private var lastStages=JSONObject()
private var lastInitializationStages=JSONObject()
override fun configurePronunciations(rules:Map<String,String>){pronunciationRules=rules.toMap()}
override fun download():String=download(DownloadAttempt())
/**
 * The attempt is published so `cancelDownload` can reach it. In the finally block the field is
 * cleared only if no newer download has replaced it.
 */
override fun download(attempt:DownloadAttempt):String{attempt.check()
downloadAttempt=attempt
try{NeuralAssetDownloader.download(context,model,attempt)
return status().toString()}finally{if(downloadAttempt===attempt)downloadAttempt=null;attempt.unbind()}}
override fun cancelDownload(){downloadAttempt?.cancel()}
/**
 * Bumping the epoch stops loops at their next check; terminating the active run also interrupts an
 * inference already in progress.
 */
override fun cancelSynthesis(){cancellationEpoch.incrementAndGet();activeRun?.terminate()}
/**
 * Hashes the file in 64 KiB blocks and returns lowercase hex. When an epoch is given, cancellation
 * is checked before every read, so hashing a large model can be stopped part way.
 */
private fun digest(file:File,epoch:Long?=null):String{epoch?.let{checkAttempt(it)}
return MessageDigest.getInstance("SHA-256").also{digest->file.inputStream().use{input->val buffer=ByteArray(1 shl 16);while(true){epoch?.let{checkAttempt(it)};val count=input.read(buffer);if(count<0)break;digest.update(buffer,0,count)}}}.digest().joinToString(""){"%02x".format(it)}}
/**
 * Precedence is profiling override, then constructor value, then the stored preference with a
 * default of 2. The result is clamped, so a stored 12 becomes 8.
 */
private fun threads():Int=(testingThreads ?: runtimeThreads ?: prefs.getInt("threads",2)).coerceIn(1,8)
/**
 * Failures while checking installation drop all loaded state, so a half-checked install never
 * keeps an old session.
 */
private fun runtime(attempt:Long):OrtSession{val diagnostics=JSONObject();val engineStart=SystemClock.elapsedRealtime();checkAttempt(attempt);refreshAssetGeneration();val isInstalled=try{installed()}catch(e:Exception){release();throw e}
if(!isInstalled){release();error("Download Kitten ${preset.name} first.")}
// `any` stops at the first asset whose SHA-256 differs. The hash runs only when this process has
// not yet verified the files.
diagnostics.put("assetPresenceMs",SystemClock.elapsedRealtime()-engineStart);val integrityStart=SystemClock.elapsedRealtime();diagnostics.put("integrityRechecked",!verifiedThisProcess);val modified=try{if(!verifiedThisProcess)assets.any{checkAttempt(attempt);digest(File(dir,it.local),attempt)!=it.sha256}else false}catch(e:Exception){release();throw e}
// Deleting the marker makes `installed` false, so the model must be downloaded again before it can
// be used.
if(modified){release();File(dir,"verified").delete();error("Kitten asset was modified; download it again.")}
if(!verifiedThisProcess){checkAttempt(attempt);verifiedThisProcess=true}
diagnostics.put("assetIntegrityMs",SystemClock.elapsedRealtime()-integrityStart);diagnostics.put("sessionCreated",session==null).put("frontendReused",frontend!=null).put("styleTableReused",voice.isNotEmpty())
var tableMs=0L;var frontendMs=0L;var sessionMs=0L
// The voice table and the frontend are reused if they survived `releaseIdle`; only a full
// `release` clears them.
if(session==null){checkAttempt(attempt);val tableStart=SystemClock.elapsedRealtime();val loadedVoice=if(voice.isEmpty())KittenVoiceTable.read(File(dir,"voices.npz"),preset.voiceKey) else voice;tableMs=SystemClock.elapsedRealtime()-tableStart
checkAttempt(attempt);val frontendStart=SystemClock.elapsedRealtime();val loadedFrontend=frontend?:EnglishPhonemizer(context);frontendMs=SystemClock.elapsedRealtime()-frontendStart
checkAttempt(attempt);val sessionStart=SystemClock.elapsedRealtime()
val loadedSession=OnnxSessions.create(File(dir,"model.onnx").path,threads())
// The graph must accept the three inputs that synthesis feeds. If it does not, the new session is
// closed before the error propagates.
try{checkAttempt(attempt);check(loadedSession.inputNames.containsAll(listOf("input_ids","style","speed"))){"Unexpected Kitten graph inputs."}
}catch(e:Exception){OnnxSessions.closeAfterFailure(loadedSession,e)
throw e}
// The fields are assigned only after every load step succeeds, so a failure or cancellation leaves
// the earlier state untouched.
session=loadedSession
voice=loadedVoice
frontend=loadedFrontend
sessionMs=SystemClock.elapsedRealtime()-sessionStart}
diagnostics.put("styleTableMs",tableMs).put("frontendLoadMs",frontendMs).put("sessionCreationMs",sessionMs);lastInitializationStages=diagnostics
return session!!}
/**
 * Loads and checks everything ahead of time, so the first synthesis does not pay the start-up
 * cost.
 */
@Synchronized override fun warm(){runtime(cancellationEpoch.get())}
override fun available()=installed()
override fun compareKernel()=super.compareKernel()
@Synchronized override fun synthesize(text:String,file:File):Int=synthesizeTimed(text,file).sampleRate
@Synchronized override fun synthesizeTimed(text:String,file:File):TimedSpeech{val timings=mutableListOf<SpeechTiming>();val epoch=cancellationEpoch.get();val stages=JSONObject();val runtimeStart=SystemClock.elapsedRealtime();val initializedSession=runtime(epoch);checkAttempt(epoch)
// Phonemizer argument errors become NeuralInputException carrying the model name. Cancellation is
// checked before each segment is phonemized.
val runtimeMs=SystemClock.elapsedRealtime()-runtimeStart;val frontendStart=SystemClock.elapsedRealtime();val frontendWindows=try{KittenFrontend.windows(text){segment->checkAttempt(epoch);frontend!!.phonemes(segment,pronunciationRules)}}catch(error:NeuralInputException){throw error}catch(error:IllegalArgumentException){throw NeuralInputException("Kitten ${preset.name} pronunciation failed: ${error.message?:"Unsupported pronunciation input."}",error)};val frontendMs=SystemClock.elapsedRealtime()-frontendStart;var inferenceMs=0L
var count=0
var textOffset=0
// Stays true only while every window maps back into the text and yields word timings. Otherwise
// all timings are dropped at the end.
var prefixComplete=true
val wall=SystemClock.elapsedRealtime()
// Reserve the WAV header; it is rewritten once the sample count is known.
try{FileOutputStream(file).use{out->out.write(ByteArray(44))
// Selects one row of the flat voice table. With row r, the slice runs from r*WIDTH up to
// (r+1)*WIDTH.
frontendWindows.forEach{frontendWindow->checkAttempt(epoch);val row=KittenFrontend.styleRow(frontendWindow.text,KittenVoiceTable.ROWS);val style=voice.copyOfRange(row*KittenVoiceTable.WIDTH,(row+1)*KittenVoiceTable.WIDTH)
val environment=OrtEnvironment.getEnvironment()
// Each tensor is closed by `use` after its run. The run handle carries a deadline and is published
// so `cancelSynthesis` can terminate it.
OnnxTensor.createTensor(environment,LongBuffer.wrap(frontendWindow.ids),longArrayOf(1,frontendWindow.ids.size.toLong())).use{ids->OnnxTensor.createTensor(environment,FloatBuffer.wrap(style),longArrayOf(1,KittenVoiceTable.WIDTH.toLong())).use{styleTensor->OnnxTensor.createTensor(environment,FloatBuffer.wrap(floatArrayOf(speedPrior)),longArrayOf(1)).use{speed->val onnxRun=OnnxSessions.Run(RUN_DEADLINE_SECONDS);activeRun=onnxRun
try{checkAttempt(epoch);val inferenceStart=SystemClock.elapsedRealtime();val rawResult:OrtSession.Result=initializedSession.run(mapOf("input_ids" to ids,"style" to styleTensor,"speed" to speed),onnxRun.options)
rawResult.use{result->inferenceMs+=SystemClock.elapsedRealtime()-inferenceStart;checkAttempt(epoch);val output=(result.get(0)as OnnxTensor).floatBuffer
// The window text is searched from the end of the previous match, so repeated phrases map to
// successive places in the text.
val rawSamples=output.remaining();val samples=KittenAudioBounds.usableSamples(rawSamples);val mappedStart=text.indexOf(frontendWindow.text,textOffset);val durationValue=result.get("duration").orElse(null)as? OnnxTensor
// Durations come from the optional `duration` output. Word alignment uses the raw sample count,
// while only the usable samples are written.
if(mappedStart>=0&&durationValue!=null){val durationBuffer=durationValue.longBuffer;val durations=LongArray(durationBuffer.remaining());durationBuffer.get(durations);val localTimings=KittenWordTiming.align(frontendWindow.text,frontendWindow.ids,durations,rawSamples){frontend!!.phonemes(it,pronunciationRules)}
// Word offsets are shifted by the window's text start and by the samples already written. Frames
// beyond the usable samples are dropped. At 24,000 Hz, the per-window limit is 180 s and the
// overall limit below is 600 s.
if(localTimings.isEmpty())prefixComplete=false;timings+=localTimings.filter{it.frame<samples}.map{SpeechTiming(mappedStart+it.start,mappedStart+it.end,count+it.frame)};textOffset=mappedStart+frontendWindow.text.length}else prefixComplete=false;check(samples in 1..4_320_000){"Kitten generated empty or oversized audio."};count+=samples
check(count<=14_400_000){"Kitten output exceeds the chunk limit."}
// Two bytes per sample, little-endian as WAV requires.
val pcm=ByteBuffer.allocate(samples*2).order(ByteOrder.LITTLE_ENDIAN)
// `abs(value)<=Float.MAX_VALUE` is false for NaN and infinities. Samples are clamped to -1..1 and
// scaled, so 0.5 becomes 16383 and 1.3 becomes 32767.
var squares=0.0;repeat(samples){if(it%8192==0)checkAttempt(epoch);val value=output.get();check(abs(value)<=Float.MAX_VALUE){"Kitten generated non-finite audio."};squares+=value*value
pcm.putShort((value.coerceIn(-1f,1f)*Short.MAX_VALUE).toInt().toShort())}
// Rejects a window whose mean square is not above 1e-10, which means near-silent output.
check(squares/samples>1e-10){"Kitten generated silent audio."}
out.write(pcm.array())}
// A failed run is reported as a cancellation when the work was cancelled meanwhile.
}catch(error:Exception){checkAttempt(epoch);throw error}finally{activeRun=null;onnxRun.close()}
}}}}
// The check is repeated after the last window, so work cancelled during it is not completed as
// finished audio.
checkAttempt(epoch);check(count>0){"Kitten generated no audio."}
// For 48,000 samples, bytes is 96,000, the RIFF size is 96,036 and the byte rate is 48,000.
val header=ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);val bytes=count*2
// Writes a PCM mono 16-bit header over the 44 reserved bytes. Any failure deletes the partial
// file.
header.put("RIFF".toByteArray()).putInt(36+bytes).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE*2).putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes);out.channel.position(0);out.write(header.array())}}catch(error:Exception){file.delete();throw error}
// The initialization stages are copied, so the stored stages do not share the same object with a
// later run.
stages.put("initializationMs",runtimeMs).put("frontendMs",frontendMs).put("inferenceMs",inferenceMs).put("initialization",JSONObject(lastInitializationStages.toString())).put("audioWriteAndTensorMs",max(0L,SystemClock.elapsedRealtime()-wall-inferenceMs)).put("spans",frontendWindows.size);lastStages=stages
return TimedSpeech(SAMPLE_RATE,if(prefixComplete)timings else emptyList())}
@Synchronized internal fun synthesisStages()=JSONObject(lastStages.toString())
/**
 * Unlike `releaseIdle`, this also discards the phonemizer and the voice table, so the next run
 * reloads them.
 */
@Synchronized override fun release(){try{releaseIdle()}finally{frontend=null;voice=FloatArray(0)}}
@Synchronized override fun releaseIdle(){try{session?.close()}finally{session=null;verifiedThisProcess=false}}
/**
 * A changed marker means the files on disk were replaced, so all loaded state is dropped and
 * re-verified.
 */
@Synchronized internal fun refreshAssetGeneration(){val current=prefs.getString("assetsGeneration","").orEmpty();if(assetGeneration!=current){release();assetGeneration=current}}
/**
 * Clearing preferences also removes the thread setting and the stored benchmark.
 */
@Synchronized override fun remove(){release();dir.deleteRecursively();verifiedThisProcess=false;prefs.edit().clear().apply()}
/**
 * Whether a session existed before this call decides the `coldInit` flag.
 */
@Synchronized override fun benchmark():JSONObject{val attempt=cancellationEpoch.get();val previousRuntime=session;val engineStart=SystemClock.elapsedRealtime();runtime(attempt);val engineMs=SystemClock.elapsedRealtime()-engineStart
val text=listOf("Document readers should preserve the meaning of the original material. Clear navigation makes listening easier.","The congestion window governs the number of unacknowledged bytes in flight. A multiplicative decrease reduces the sending rate after packet loss.","We next describe the experiment and compare the resulting measurements with our earlier observations.")
// The batch adds a two-character chunk (the first two letters of the joined text) to measure a
// very short window.
val benchmarkBatch=text+listOf(text.joinToString(" ").take(2))
// The worst factor is the largest ratio of generation time to audio time across chunks. The
// temporary WAV is always deleted.
val stageRows=JSONArray();val warmOutput=File(context.cacheDir,if(model==MODEL)"kitten-benchmark.wav" else "$model-benchmark.wav");var audioMs=0L;var generationMs=0L;var maximumFactor=0.0;try{benchmarkBatch.forEach{chunk->checkAttempt(attempt);val start=SystemClock.elapsedRealtime();synthesize(chunk,warmOutput);val elapsed=SystemClock.elapsedRealtime()-start;val rendered=WavSilence.duration(warmOutput);check(rendered>0);maximumFactor=max(maximumFactor,elapsed.toDouble()/rendered);stageRows.put(JSONObject(lastStages.toString()).put("audioMs",rendered).put("generationMs",elapsed));audioMs+=rendered;generationMs+=elapsed}}finally{warmOutput.delete()}
val power=context.getSystemService(Context.POWER_SERVICE)as PowerManager
// candidateSpeedWithHeadroom is 0.8 divided by the worst factor, so a factor of 0.2 gives 4.0.
// Passing requires a factor below 0.2667, which means a candidate speed above 3.
val result=JSONObject().put("model",model).put("revision",REVISION).put("voice",preset.name).put("device",Build.MODEL).put("android",Build.VERSION.RELEASE).put("runtime",OrtEnvironment.getEnvironment().version).put("frontendVersion",KittenFrontend.VERSION).put("sharedFrontendVersion",EnglishPhonemizer.VERSION).put("benchmarkVersion",BENCHMARK_VERSION).put("nativeSpeedPrior",speedPrior).put("coldInit",previousRuntime==null).put("initMs",engineMs).put("provider","cpu").put("threads",threads()).put("generationMs",generationMs).put("audioMs",audioMs).put("stages",stageRows).put("realTimeFactor",generationMs.toDouble()/max(1L,audioMs)).put("worstChunkRealTimeFactor",maximumFactor).put("candidateSpeedWithHeadroom",0.8/max(0.001,maximumFactor)).put("passed3xThroughput",maximumFactor<0.26666666666666666).put("textChars",text.sumOf{it.length}+benchmarkBatch.last().length).put("nativeHeapBytes",Debug.getNativeHeapAllocatedSize()).put("thermalStatus",if(Build.VERSION.SDK_INT>=29)power.currentThermalStatus else -1).put("longSessionVerified",false).put("qualityVerified",false).put("experimental",true)
// Profiling runs are not saved, so trial thread counts never replace the stored benchmark.
if(testingThreads==null)prefs.edit().putString("benchmark",result.toString()).apply()
return result}
/**
 * downloadedBytes takes, for each asset, the larger of the final file and its `.part` file, so the
 * count covers downloads still in progress.
 */
override fun status()=JSONObject().put("supported",true).put("experimental",true).put("model",model).put("voiceId",preset.voiceKey).put("installed",installed()).put("downloadBytes",if(model==MODEL)DOWNLOAD_BYTES else assets.sumOf{it.bytes}).put("downloadedBytes",assets.sumOf{max(File(dir,it.local).length(),File(dir,"${it.local}.part").length())}).put("label","Kitten Nano · ${preset.name} · English (US) · Experimental").put("license","Apache-2.0; frontend Apache-2.0 and BSD-3-Clause").put("frontend","CMUDict/G2P with Kitten IPA and token conventions").put("frontendVersion",KittenFrontend.VERSION).put("sharedFrontendVersion",EnglishPhonemizer.VERSION).put("nativeSpeedPrior",speedPrior).put("runtimeThreads",threads()).put("benchmark",prefs.getString("benchmark",null)?.let{JSONObject(it)}).put("available",available()).put("eligible",false).put("maxSpeed",0)
/**
 * Each candidate starts from a released state so it creates its own session with that thread
 * count. The override is always cleared afterwards.
 */
@Synchronized override fun profile():JSONObject{val results=JSONArray();try{listOf(2,4).forEach{threads->release();testingThreads=threads;results.put(benchmark())}}finally{testingThreads=null;release()}
return JSONObject().put("experimental",true).put("applied",false).put("candidates",results)}
/**
 * Restores the default of two threads and then stores a fresh benchmark.
 */
@Synchronized override fun resetTuning():JSONObject{release();prefs.edit().putInt("threads",2).remove("benchmark").remove("acceptance").apply();return benchmark()}
override fun estimatedGenerationSeconds(chars:Int):Double{val benchmark=prefs.getString("benchmark",null)?:return java.lang.Double.POSITIVE_INFINITY
val value=JSONObject(benchmark)
// A stored benchmark counts only if its version, thread count and speed prior match the current
// ones; otherwise the estimate is unbounded.
if(value.optInt("benchmarkVersion")!=BENCHMARK_VERSION||value.optInt("threads")!=threads()||value.optDouble("nativeSpeedPrior",Double.NaN).toFloat()!=speedPrior)return java.lang.Double.POSITIVE_INFINITY
// Startup seconds plus characters divided by 12, times the worst factor, times 1.25. For example,
// 1200 characters, initMs 2000 and factor 0.2 give 2 + 100*0.2*1.25 = 27 s.
return value.optDouble("initMs",2_000.0)/1_000.0+chars/12.0*value.optDouble("worstChunkRealTimeFactor",1.0)*1.25}
companion object{const val MODEL="kitten-nano-0.8-fp32-bella"
/** The phonemes of a word timing segment, as synthesis spells them. */
@JvmStatic fun phonemize(voice:KittenOnnxVoice,text:String):Any?=voice.frontend!!.phonemes(text,voice.pronunciationRules)
/**
 * Stored benchmarks with a different version are ignored by `estimatedGenerationSeconds`.
 */
private const val BENCHMARK_VERSION=3
const val SPEED_PRIOR=0.8f
const val SAMPLE_RATE=24_000
/**
 * Part of `cacheIdentity`, so changing it gives a new cache identity.
 */
const val TAIL_TRIM=5_000
const val REVISION="7a1db645b1f3ab9420761d87428e042b9cec3f26"
const val DOWNLOAD_BYTES=60_045_997L
const val MODEL_SHA="320564d2615f235de972ca27a7f39551c94185cfa24ca85b07a29084135f1e5e"
const val VOICE_SHA="8aa7cee235abb0739cb51e6559685f65a4dacd95568833d05699b1633f519b3f"
/**
 * Deadline given to each inference run.
 */
private const val RUN_DEADLINE_SECONDS=90L}}
