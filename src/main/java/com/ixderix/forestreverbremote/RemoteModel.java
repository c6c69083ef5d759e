/*
 * Keeps the remote's picture of one reverb plugin instance: connection state, instance identity,
 * the instance list, parameter specs with normalised values, and the six-slot pages the UI shows.
 * Host data arrives either as JSON protocol messages through applyMessage or as a parsed native
 * state through applyPluginState. Both paths update specs, values, display overrides and the
 * reported and unavailable sets. UI edits go through setNormalised, hold and release, assign and
 * the page methods. Most mutators end in notifyChanged, which calls the single Listener. Page
 * layouts round-trip through savePages and restorePages, and applyDefaultPages merges
 * host-supplied default pages with the user's custom pages.
 */
package com.ixderix.forestreverbremote;

import android.graphics.Color;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in unsynchronised collections; only the number formatters are kept per thread.
 */
public final class RemoteModel {
    /**
     * Accent colours handed out to built-in specs; specs created for ids the code does not know
     * get BLUE.
     */
    private static final int BLUE = Color.rgb(88,205,235), GOLD = Color.rgb(235,196,92),
            GREEN = Color.rgb(130,215,112), CORAL = Color.rgb(242,111,132),
            VIOLET = Color.rgb(151,101,241), AQUA = Color.rgb(80,184,219);

    /**
     * DecimalFormat instances are not synchronised, so each thread gets its own set for the static
     * formatPluginValue.
     */
    private static final ThreadLocal<DisplayNumbers> displayNumbers =
            ThreadLocal.withInitial(DisplayNumbers::new);
    /**
     * A new model starts in DEMO until setConnectionState or applyPluginState changes it.
     */
    public enum ConnectionState { DEMO, DISCOVERING, CONNECTING, CONNECTED, ERROR }
    /**
     * Id and name pair used for the engine and preset lists copied from a plugin state.
     */
    public static final class Choice {
        public final int id; public final String name;
        public Choice(int id, String name) { this.id = id; this.name = name; }
    }

    /**
     * Immutable description of one plugin instance; a remoteOrder of zero or less means the
     * instance has no position and sorts last in setInstances.
     */
    public static final class InstanceInfo {
        public final String id, name, hostContext, engine, preset, customName;
        public final int remoteOrder;
        public InstanceInfo(String id, String name, String hostContext,
                            String engine, String preset) {
            // Instances built this way have no custom name and order 0, so they sort after every
            // ordered instance.
            this(id, name, hostContext, engine, preset, "", 0);
        }
        public InstanceInfo(String id, String name, String hostContext,
                            String engine, String preset, String customName,
                            int remoteOrder) {
            this.id = id; this.name = name; this.hostContext = hostContext;
            this.engine = engine; this.preset = preset; this.customName = customName;
            this.remoteOrder = remoteOrder;
        }
        /**
         * The preferred name is followed by the host context only when a custom name exists and
         * differs from a non-blank context. For example, custom "Vox" on host "Track 3" gives "Vox
         * · Track 3", while an empty custom name gives just "Track 3".
         */
        public String displayName() {
            String selected = chooseInstanceName(customName, hostContext, name);
            return customName.isEmpty() || hostContext == null
                    || hostContext.trim().isEmpty()
                    || selected.equals(hostContext)
                    ? selected
                    : selected + " · " + hostContext;
        }
    }

    // Instances without a remote order (<= 0) sort last.
    private static int compareByRemoteOrder(InstanceInfo left, InstanceInfo right) {
        // Integer.MAX_VALUE stands in for an order of zero or less, so unordered instances compare
        // equal to each other and keep their input order under the stable Collections.sort.
        return Integer.compare(
                left.remoteOrder > 0 ? left.remoteOrder : Integer.MAX_VALUE,
                right.remoteOrder > 0 ? right.remoteOrder : Integer.MAX_VALUE);
    }

    /**
     * Maps a built-in page id to the key used to hide that page. An unknown id maps to "", and
     * deletePage never records an empty key, so such a page cannot be hidden. The keys are not the
     * page titles: "main" maps to "Master".
     */
    private static String legacyPageKey(String id) {
        return switch (id) {
            case "main" -> "Master";
            case "space" -> "Space / Time";
            case "tone" -> "Tone / Levels";
            case "character" -> "Character";
            case "early" -> "Early";
            case "late" -> "Late";
            case "ir" -> "Convolution";
            default -> "";
        };
    }

    /**
     * Public route to the same mapping, used by the four-argument Page constructor.
     */
    public static String defaultKeyFor(String id) {
        return legacyPageKey(id);
    }

    /**
     * Public alias so InstanceInfo and outside callers use the same name-preference rule as the
     * model.
     */
    public static String chooseInstanceName(
            String customName, String hostContext, String remoteName) {
        return preferredInstanceName(customName, hostContext, remoteName);
    }

    /**
     * Called synchronously from notifyChanged on whatever thread made the change.
     */
    public interface Listener { void onRemoteModelChanged(); }
    /**
     * A page holds six parameter slots and six labels. Code throughout indexes slots 0 to 5, so
     * every page is built with six entries. The defaultKey is the key hidden when the page is
     * deleted, and it is "" for custom pages.
     */
    public static final class Page {
        public final String id, defaultKey;
        public String title;
        public boolean custom;
        public final List<ParameterSpec> parameters;
        public final List<String> labels;
        /**
         * Takes its hide key from legacyPageKey(id) and starts as a non-custom page.
         */
        public Page(String id,String title,List<ParameterSpec> params,List<String> labels) { this(id,title,params,labels,defaultKeyFor(id),false); }
        public Page(String id,String title,List<ParameterSpec> parameters,List<String> labels,String defaultKey,boolean custom) {
            this.id=id; this.title=title; this.defaultKey=defaultKey; this.custom=custom;
            // Copying makes both lists independently mutable. Arrays.asList input from addPage is
            // fixed-size, and assign or the spec refresh in applyPluginState can then set slots
            // without changing the source or the fallback copies.
            this.parameters=new ArrayList<>(parameters); this.labels=new ArrayList<>(labels);
        }
    }

    private final Listener listener;
    /**
     * The model starts in demo mode before any connection.
     */
    private ConnectionState connectionState = ConnectionState.DEMO;
    private String connectionDetail = "DEMO MODE";
    private String transport = "Wi-Fi";
    private String instanceId = "", instanceName = "No Instance",
            customInstanceName = "", hostContext = "", engineName = "Forest Reverb",
            presetName = "";
    /**
     * Pages currently shown, in display order.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Snapshot of the seven built-in pages, taken in the constructor; used when the host supplies
     * no default pages and by matchesFallback.
     */
    private final List<Page> fallbackPages = new ArrayList<>();
    /**
     * Hide keys of default pages the user deleted or replaced; applyDefaultPages skips them and
     * savePages persists them.
     */
    private final Set<String> hiddenDefaults = new HashSet<>();
    /**
     * Text of the last default-page set applied. An equal signature skips the rebuild, so "legacy"
     * makes an empty first set a no-op, and restorePages sets "" to force the next rebuild.
     */
    private String defaultPagesSignature = "legacy";
    /**
     * Insertion order fixes the order of getCatalog and resetToDefaults.
     */
    private final Map<String, ParameterSpec> specs = new LinkedHashMap<>();
    /**
     * Normalised values by parameter id, clamped by setNormalised.
     */
    private final Map<String, Float> values = new HashMap<>();
    /**
     * Host-supplied display text shown by getDisplayValue instead of local formatting.
     */
    private final Map<String, String> displayOverrides = new HashMap<>();
    private final List<InstanceInfo> instances = new ArrayList<>();
    /**
     * nativeState makes setNormalised keep display overrides; snapshotReceived gates isAvailable.
     */
    private boolean nativeState, snapshotReceived;
    /**
     * Per-snapshot sets: ids the host reported, those it marked unavailable, and those it marked
     * discrete.
     */
    private final Set<String> reported = new HashSet<>(), unavailable = new HashSet<>(),
            discrete = new HashSet<>();
    private final Map<String, Integer> semanticColours = new HashMap<>();
    /**
     * selectedEngine is -1 until a plugin state supplies one; currentPage indexes pages.
     */
    private int selectedEngine=-1, currentPage;
    private final List<Choice> engines=new ArrayList<>(), presets=new ArrayList<>();
    /**
     * Values held during a gesture; getNormalised prefers them over the stored value.
     */
    private final Map<String, Float> drafts=new HashMap<>();
    /**
     * NaN means no tempo is known yet.
     */
    private double bpm=Double.NaN;
    private String automationMode="READ";
    /**
     * Meter levels in 0 to 1, replaced by "meters" messages.
     */
    private float wetLevel=0.63f, outputLevel=0.48f;
    private int discoveredServiceCount;

    public RemoteModel(Listener listener) {
        // The order matters: createPages must register specs and pages before the fallback copies
        // are taken, and resetToDefaults then fills a value for every registered spec.
        this.listener=listener; createPages(); for(Page page:pages)fallbackPages.add(copyPage(page)); resetToDefaults(false);
    }

    public int getDiscoveredServiceCount() { return discoveredServiceCount; }
    /**
     * A negative count becomes 0, and listeners are notified even when the count is unchanged.
     */
    public void setDiscoveredServiceCount(int count) { discoveredServiceCount=Math.max(0,count); notifyChanged(); }

    /**
     * The copy gets new lists but shares the same ParameterSpec objects.
     */
    private static Page copyPage(Page page) {
        return new Page(page.id,page.title,page.parameters,page.labels,page.defaultKey,page.custom);
    }
    /**
     * Registers the built-in specs with their ranges and scales, then builds seven pages. Ids used
     * on a page but not registered here, such as lateSpace, get 0-to-1 placeholder specs from
     * addPage. Ids on several pages, such as highCut, share one spec.
     */
    private void createPages() {
        registerSpec("decay","Reverb Time","DECAY","s",0.2f,30f,3.8f,ParameterSpec.Scale.SKEWED,0.35f,BLUE);
        registerSpec("preDelay","Pre-delay","PRE-DELAY","ms",0f,300f,28f,ParameterSpec.Scale.SKEWED,0.55f,GOLD);
        registerSpec("size","Size","SIZE","%",0f,100f,62f,GREEN); registerSpec("diffusion","Diffusion","DIFFUSION","%",0f,100f,72f,CORAL);
        registerSpec("highCut","High Cut","HIGH CUT","Hz",1000f,22000f,15000f,ParameterSpec.Scale.SKEWED,0.4f,AQUA); registerSpec("mix","Mix","MIX","%",0f,100f,25f,VIOLET);
        registerSpec("density","Density","DENSITY","%",0f,100f,78f,BLUE); registerSpec("damping","Damping","DAMPING","%",0f,100f,45f,GOLD); registerSpec("motion","Motion","MOTION","%",0f,100f,34f,GREEN); registerSpec("width","Width","WIDTH","%",0f,150f,100f,CORAL); registerSpec("earlyLate","Early / Late","EARLY / LATE","%",0f,100f,66f,AQUA); registerSpec("character","Character","CHARACTER","%",0f,100f,48f,VIOLET);
        registerSpec("lowCut","Low Cut","LOW CUT","Hz",20f,1000f,90f,ParameterSpec.Scale.SKEWED,0.38f,BLUE); registerSpec("drive","Drive","DRIVE","%",0f,100f,0f,GREEN); registerSpec("inputGain","Input","INPUT","dB",-24f,12f,0f,CORAL); registerSpec("outputGain","Output","OUTPUT","dB",-24f,12f,0f,AQUA); registerSpec("freeze","Infinite Hold","INFINITE","",0f,1f,0f,ParameterSpec.Scale.BOOLEAN,1f,VIOLET);
        registerSpec("lfoARate","LFO A Rate","LFO A","Hz",0.005f,10f,0.11f,ParameterSpec.Scale.SKEWED,0.28f,BLUE); registerSpec("lfoBRate","LFO B Rate","LFO B","Hz",0.005f,10f,0.071f,ParameterSpec.Scale.SKEWED,0.28f,GOLD); registerSpec("driftRate","Organic Drift","DRIFT","Hz",0.001f,2f,0.025f,ParameterSpec.Scale.SKEWED,0.28f,GREEN);
        registerSpec("envAttack","Envelope Attack","ENV ATTACK","ms",1f,500f,20f,ParameterSpec.Scale.SKEWED,0.42f,CORAL); registerSpec("envRelease","Envelope Release","ENV RELEASE","ms",10f,3000f,420f,ParameterSpec.Scale.SKEWED,0.38f,AQUA); registerSpec("modGlobal","Modulation Amount","MOD AMOUNT","%",0f,100f,100f,VIOLET);
        addPage("main","Main",new String[]{"decay","preDelay","size","density","highCut","mix"},new String[]{"Reverb Time","Pre Delay","Size","Density","High Cut","Mix"});
        addPage("space","Space",new String[]{"diffusion","damping","motion","width","earlyLate","lateSpace"},new String[]{"Diffusion","Damping","Motion","Width","Early / Late","Late Space"});
        addPage("tone","Tone / Levels",new String[]{"lowCut","highCut","character","drive","inputGain","outputGain"},new String[]{"Low Cut","High Cut","Character","Drive","Wet Input","Wet Output"});
        addPage("early","Early",new String[]{"fernEarlySize","fernEarlyPreDelay","fernEarlyLowFreq","fernEarlyLowGain","fernEarlyHighFreq","fernEarlyHighGain"},new String[]{"Early Size","Pre Delay ±","Low Freq","Low Shelf","High Freq","High Shelf"});
        addPage("late","Late",new String[]{"lateSpace","fernLatePreDelay","fernLateLowFreq","fernLateLowGain","fernLateHighFreq","fernLateHighGain"},new String[]{"Late Space","Pre Delay ±","Low Freq","Low Shelf","High Freq","High Shelf"});
        addPage("ir","Convolution",new String[]{"irPitch","irLength","irAttack","preDelay","width","lateSpace"},new String[]{"IR Pitch","Length","Attack","Pre Delay","Width","IR Space"});
        addPage("character","Character",new String[]{"farQDamping","forest224BassRatio","forest224Crossover","downsample","converterModel","drive"},new String[]{"Q Damping","Bass Decay","Crossover","Downsample","Converter","Drive"});
    }
    /**
     * A missing spec becomes a linear 0-to-1 placeholder named by this page's label, so the first
     * page naming an id decides its label. For example, lateSpace gets "Late Space" from the space
     * page.
     */
    private void addPage(String id,String title,String[] names,String[] labels) {
        List<ParameterSpec> params=new ArrayList<>();
        for(int i=0;i<names.length;i++){ParameterSpec s=specs.get(names[i]); if(s==null)s=registerSpec(names[i],labels[i],labels[i],"",0,1,0,BLUE); params.add(s);}
        pages.add(new Page(id,title,params,Arrays.asList(labels)));
    }
    /**
     * Linear specs use a skew of 1.
     */
    private ParameterSpec registerSpec(String id,String name,String shortLabel,String unit,float min,float max,float def,int color) { return registerSpec(id,name,shortLabel,unit,min,max,def,ParameterSpec.Scale.LINEAR,1f,color); }
    private ParameterSpec registerSpec(String id,String name,String shortLabel,String unit,float min,float max,float def,ParameterSpec.Scale scale,float skew,int color) { ParameterSpec s=new ParameterSpec(id,name,shortLabel,unit,min,max,def,scale,skew,color); specs.put(id,s); return s; }
    /**
     * Returns the first non-blank of the custom name and the host context, otherwise the remote
     * name as given. For example, ("", "  ", "Forest Reverb") returns "Forest Reverb".
     */
    private static String preferredInstanceName(String custom,String host,String remote){
        return custom!=null&&!custom.trim().isEmpty()?custom
                :host!=null&&!host.trim().isEmpty()?host:remote;
    }

    private void applyDefaultPages(List<PluginState.DefaultPage> defaults) {
        // NUL separators keep adjacent names and ids from running together in the signature. Each
        // default page is read as exactly six ids and six labels.
        StringBuilder signature=new StringBuilder(defaults.isEmpty()?"legacy":"native:");
        for(PluginState.DefaultPage page:defaults){signature.append(page.name).append('\0');for(int slot=0;slot<6;slot++)signature.append(page.parameters.get(slot)).append('\0').append(page.labels.get(slot)).append('\0');}
        // An unchanged set returns early, so repeated snapshots do not reset the user's current
        // page.
        if(signature.toString().equals(defaultPagesSignature))return;
        // The current page id is remembered so the same page can be reselected after the rebuild.
        String current=getCurrentPage().id;List<Page> next=new ArrayList<>();
        // A "-" slot gets a dash placeholder spec. An empty label falls back to the spec's label.
        // Default pages use "default:" plus the page name as id and the page name as their hide
        // key. Built-in pages take each id's current spec, so one the host rebuilt is shown.
        if(defaults.isEmpty()){for(Page page:fallbackPages){Page copy=copyPage(page);for(int slot=0;slot<6;slot++)copy.parameters.set(slot,specs.get(copy.parameters.get(slot).id));next.add(copy);}}
        else for(PluginState.DefaultPage page:defaults){List<ParameterSpec> params=new ArrayList<>();List<String> labels=new ArrayList<>();for(int slot=0;slot<6;slot++){ParameterSpec spec=specs.get(page.parameters.get(slot));if(spec==null&&page.parameters.get(slot).equals("-"))spec=new ParameterSpec("-","—","—","",0,1,0,ParameterSpec.Scale.LINEAR,BLUE);params.add(spec);String label=page.labels.get(slot);labels.add(label.isEmpty()?spec.label:label);}next.add(new Page("default:"+page.name,page.name,params,labels,page.name,false));}
        // Custom pages count against the 32-page limit first. For example, with 30 custom pages
        // only two default pages fit, and custom pages follow the defaults in their old order.
        List<Page> combined=new ArrayList<>();int custom=0;for(Page page:pages)if(page.custom)custom++;
        for(Page page:next)if(!hiddenDefaults.contains(page.defaultKey)&&combined.size()+custom<32)combined.add(page);for(Page page:pages)if(page.custom)combined.add(page);
        // If every default page is hidden and there is no custom page, a copy of the first default
        // page is shown, so pages never ends up empty. Default page ids are stable ("default:"
        // plus the name), so selection survives a rebuild; otherwise it falls back to page 0.
        if(combined.isEmpty())combined.add(copyPage(next.get(0)));pages.clear();pages.addAll(combined);currentPage=0;for(int i=0;i<pages.size();i++)if(pages.get(i).id.equals(current))currentPage=i;defaultPagesSignature=signature.toString();
    }

    /**
     * A missing field keeps its current value. A different id drops the previous instance's
     * snapshot data, so isAvailable stays false until new parameters arrive. The custom name is
     * cleared on every call.
     */
    private void applyIdentity(JSONObject instance) {
        if (instance == null) return;
        String nextInstance=instance.optString("id", instanceId);
        if(!nextInstance.equals(instanceId)){snapshotReceived=false;reported.clear();unavailable.clear();displayOverrides.clear();}
        instanceId=nextInstance;
        customInstanceName = "";
        instanceName = instance.optString("name", instanceName);
        hostContext = instance.optString("host_context", hostContext);
        engineName = instance.optString("engine", engineName);
        presetName = instance.optString("preset", presetName);
    }

    /**
     * Replaces the list without sorting or notifying; applyMessage notifies. Non-object entries
     * are skipped, and a missing id becomes "instance-" plus its index.
     */
    private void applyInstances(JSONArray source) {
        instances.clear();
        if (source == null) return;
        for (int index=0; index < source.length(); index++) {
            JSONObject item=source.optJSONObject(index);
            if (item != null) {
                instances.add(new InstanceInfo(item.optString("id", "instance-" + index),
                        item.optString("name", "Forest Reverb"),
                        item.optString("host_context", ""),
                        item.optString("engine", ""),
                        item.optString("preset", "")));
            }
        }
    }

    /**
     * Each parameters object is treated as a full snapshot, so the reported and unavailable sets
     * are rebuilt from scratch.
     */
    private void applyParameters(JSONObject parameters) {
        if (parameters == null) return;
        reported.clear();
        unavailable.clear();
        snapshotReceived = true;
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            Object raw = parameters.opt(id);
            boolean object = raw instanceof JSONObject;
            // Values that are neither objects nor numbers are skipped entirely and do not count as
            // reported.
            if (!object && !(raw instanceof Number)) continue;
            reported.add(id);
            // Unknown ids get a linear 0-to-1 spec named by the object's "name" or by the id
            // itself.
            if (!specs.containsKey(id)) {
                String name = object ? ((JSONObject) raw).optString("name", id) : id;
                registerSpec(id, name, name, "", 0f, 1f, 0f, BLUE);
            }
            if (object) {
                JSONObject value=(JSONObject) raw;
                if (!value.optBoolean("available", true)) unavailable.add(id);
                // A missing "normalised" keeps the current value, and a missing "available" counts
                // as available. setNormalised runs before the display text is stored because
                // outside native mode it removes the override.
                setNormalised(id, (float) value.optDouble("normalised", getNormalised(id)), false);
                String display=value.optString("display", "");
                if (!display.isEmpty()) displayOverrides.put(id, display);
            } else {
                setNormalised(id, ((Number) raw).floatValue(), false);
            }
        }
    }

    /**
     * Dispatches on "type". Unknown types return without notifying, and every known type notifies
     * once at the end.
     */
    public void applyMessage(JSONObject message){if(message==null)return;
        // Automation text is upper-cased with Locale.US so the result does not depend on the
        // device locale. A missing bpm or automation keeps the old value.
        switch(message.optString("type","")){case"server_hello":applyIdentity(message.optJSONObject("instance"));bpm=message.optDouble("bpm",bpm);automationMode=message.optString("automation",automationMode).toUpperCase(Locale.US);break;
        case"state_snapshot":applyIdentity(message.optJSONObject("instance"));applyParameters(message.optJSONObject("parameters"));bpm=message.optDouble("bpm",bpm);automationMode=message.optString("automation",automationMode).toUpperCase(Locale.US);break;
        case"instances":applyInstances(message.optJSONArray("items"));break;case"instance_selected":applyIdentity(message.optJSONObject("instance"));break;
        // Changes for ids without a spec are ignored, but listeners are still notified.
        case"parameter_changed":String id=message.optString("id","");if(specs.containsKey(id)){setNormalised(id,(float)message.optDouble("normalised",getNormalised(id)),false);String text=message.optString("display","");if(!text.isEmpty())displayOverrides.put(id,text);}break;
        // Meter levels are clamped to 0 to 1; a missing field keeps the old level.
        case"meters":wetLevel=clamp01((float)message.optDouble("wet",wetLevel));outputLevel=clamp01((float)message.optDouble("output",outputLevel));break;default:return;}notifyChanged();}
    private float clamp01(float value){return Math.max(0f,Math.min(1f,value));}

    /**
     * Parsing happens in the PluginState constructor, so a JSONException leaves the model
     * unchanged.
     */
    public void applyPluginState(JSONObject state)throws JSONException{applyPluginState(new PluginState(state));}
    /**
     * Marks the model native so later setNormalised calls keep host display text. The per-snapshot
     * sets and semantic colours are cleared before identity is copied wholesale from the state.
     */
    public void applyPluginState(PluginState state){nativeState=true;snapshotReceived=true;semanticColours.clear();reported.clear();unavailable.clear();discrete.clear();instanceId=state.instance;instanceName=state.name;customInstanceName=state.customName;hostContext=state.track;engineName=state.engineName;presetName=state.preset;selectedEngine=state.engine;bpm=state.bpm;
        for(PluginState.Parameter parameter:state.parameters){String id=parameter.id;if(parameter.semantic)semanticColours.put(id,parameter.colour);ParameterSpec spec=specs.get(id);
        // A spec is replaced when the host's name, unit or colour differs. The new spec is linear
        // 0 to 1 and is swapped into every shown page slot, and fallback copies pick it up later
        // because applyDefaultPages looks ids up again.
        if(spec==null||!parameter.name.equals(spec.label)||!parameter.unit.equals(spec.unit)||parameter.colour!=spec.accentColor){spec=new ParameterSpec(id,parameter.name,parameter.name,parameter.unit,0,1,parameter.defaultValue,ParameterSpec.Scale.LINEAR,parameter.colour);specs.put(id,spec);for(Page page:pages)for(int i=0;i<6;i++)if(page.parameters.get(i).id.equals(id))page.parameters.set(i,spec);}
        // Values and display text go straight into the maps, bypassing setNormalised. Default
        // pages are applied only after all specs are updated so their lookups find the new specs.
        reported.add(id);if(!parameter.available)unavailable.add(id);if(parameter.discrete)discrete.add(id);values.put(id,parameter.value);displayOverrides.put(id,parameter.display);}applyDefaultPages(state.defaultPages);engines.clear();engines.addAll(state.engines);presets.clear();presets.addAll(state.presets);connectionState=ConnectionState.CONNECTED;connectionDetail="Connected";notifyChanged();}
    public int getSelectedEngine(){return selectedEngine;}public List<Choice> getEngines(){return Collections.unmodifiableList(engines);}public List<Choice> getPresets(){return Collections.unmodifiableList(presets);}
    public ConnectionState getConnectionState(){return connectionState;}
    public boolean isConnected(){return connectionState==ConnectionState.CONNECTED;}
    /**
     * All four conditions must hold. For example, right after switching instance it is false until
     * a new snapshot reports the id.
     */
    public boolean isAvailable(String id){return isConnected()&&snapshotReceived&&reported.contains(id)&&!unavailable.contains(id);}
    /**
     * A null detail counts as ""; an identical state and detail do not notify.
     */
    public void setConnectionState(ConnectionState state,String detail){if(detail==null)detail="";if(connectionState==state&&connectionDetail.equals(detail))return;connectionState=state;connectionDetail=detail;notifyChanged();}
    /**
     * Resets session data and values to spec defaults. The page layout, hidden defaults and
     * connection state are left as they are.
     */
    public void clearSession(){nativeState=false;engines.clear();presets.clear();drafts.clear();snapshotReceived=false;reported.clear();unavailable.clear();discrete.clear();instances.clear();instanceId="";instanceName="No Instance";customInstanceName="";hostContext="";engineName="Forest Reverb";presetName="";bpm=Double.NaN;resetToDefaults(false);notifyChanged();}
    public String getTransport() { return transport; }
    /**
     * Does not notify listeners.
     */
    public void setTransport(String transport) { this.transport = transport; }
    public String getInstanceId() { return instanceId; }
    public String getInstanceName() { return instanceName; }
    public boolean hasCustomInstanceName() { return !customInstanceName.isEmpty(); }
    public String getHostContext() { return hostContext; }
    public String getEngineName() { return engineName; }
    public String getPresetName() { return presetName; }
    public String getInstanceDisplayName() { return preferredInstanceName(customInstanceName, hostContext, instanceName); }
    public List<InstanceInfo> getInstances() { return Collections.unmodifiableList(instances); }
    /**
     * Sorts a copy by remote order and compares it field by field with the current list; an
     * identical list returns without notifying.
     */
    public void setInstances(List<InstanceInfo> list){List<InstanceInfo> sorted=new ArrayList<>(list);Collections.sort(sorted,RemoteModel::compareByRemoteOrder);boolean same=instances.size()==sorted.size();for(int i=0;same&&i<sorted.size();i++){InstanceInfo old=instances.get(i),next=sorted.get(i);same=old.id.equals(next.id)&&old.name.equals(next.name)&&old.hostContext.equals(next.hostContext)&&old.engine.equals(next.engine)&&old.preset.equals(next.preset)&&old.customName.equals(next.customName)&&old.remoteOrder==next.remoteOrder;}if(same)return;instances.clear();instances.addAll(sorted);notifyChanged();}
    public String getAutomationMode() {return automationMode;} public double getBpm() {return bpm;} public float getWetLevel() {return wetLevel;} public float getOutputLevel() {return outputLevel;}
    public List<Page> getPages() { return Collections.unmodifiableList(pages); }
    /**
     * Pages are kept non-empty by deletePage, restorePages and applyDefaultPages, so currentPage
     * indexes a real page.
     */
    public Page getCurrentPage() { return pages.get(currentPage); }
    public int getCurrentPageIndex() { return currentPage; }
    /**
     * Out-of-range indexes are clamped; for example, 10 with seven pages selects index 6.
     */
    public void setCurrentPage(int index) { int clamped=Math.max(0,Math.min(pages.size()-1,index)); if(clamped!=currentPage){currentPage=clamped;notifyChanged();} }
    /**
     * Slots outside 0 to 5 and null specs are ignored. The slot label is reset to the spec's
     * label, and a built-in page is first copied by editablePage.
     */
    public void assign(int slot, ParameterSpec param) { if(slot>=0&&slot<6&&param!=null){Page p=editablePage();p.parameters.set(slot,param);p.labels.set(slot,param.label);notifyChanged();} }
    /**
     * Renaming a built-in page produces a custom copy that carries the new title.
     */
    public void renamePage(String name) { if(!getCurrentPage().title.equals(name)){editablePage().title=name;notifyChanged();} }
    /**
     * Editing works on a copy of a non-custom page. At 32 pages the copy replaces the original in
     * place and the original's key is hidden. Below 32 the copy is appended and selected while the
     * original stays. The copy's empty key means deleting it hides nothing.
     */
    private Page editablePage(){Page page=getCurrentPage();if(page.custom)return page;if(pages.size()>=32){hiddenDefaults.add(page.defaultKey);page=new Page(UUID.randomUUID().toString(),page.title,page.parameters,page.labels,"",true);pages.set(currentPage,page);return page;}page=new Page(UUID.randomUUID().toString(),page.title,page.parameters,page.labels,"",true);pages.add(page);currentPage=pages.size()-1;return page;}
    /**
     * Does nothing at 32 pages. The random id gives the page an empty hide key, and the title
     * counts the new page, so seven pages gives "Page 8".
     */
    public void addPage() { if(pages.size()>=32)return; addPage(UUID.randomUUID().toString(),"Page "+(pages.size()+1),
            new String[]{"decay","preDelay","size","density","highCut","mix"},
            new String[]{"Reverb Time","Pre Delay","Size","Density","High Cut","Mix"});
        currentPage=pages.size()-1;getCurrentPage().custom=true;notifyChanged();}
    /**
     * The last remaining page cannot be deleted. Deleting a page with a key hides it from future
     * default-page rebuilds, and deleting the last page selects the new last one.
     */
    public void deletePage(){if(pages.size()<=1)return;Page removed=pages.remove(currentPage);if(!removed.defaultKey.isEmpty())hiddenDefaults.add(removed.defaultKey);currentPage=Math.min(currentPage,pages.size()-1);notifyChanged();}
    /**
     * Wraps around: from page 0 of seven, (0 + 6) % 7 selects page 6.
     */
    public void previousPage() { currentPage=(currentPage+pages.size()-1)%pages.size(); notifyChanged(); }
    public void nextPage() { currentPage=(currentPage+1)%pages.size(); notifyChanged(); }
    public ParameterSpec getSpec(String id) { return specs.get(id); }
    /**
     * Lists only ids the host reported, in spec registration order.
     */
    public List<ParameterSpec> getCatalog(){List<ParameterSpec>result=new ArrayList<>();for(ParameterSpec spec:specs.values())if(reported.contains(spec.id))result.add(spec);return result;}
    public int semanticColour(String id,int fallback){Integer value=semanticColours.get(id);return value==null?fallback:value;}
    /**
     * Precedence runs from a held draft to the stored value to the spec default, and finally 0 for
     * an unknown id.
     */
    public float getNormalised(String id) { if(drafts.containsKey(id))return drafts.get(id);Float stored=values.get(id);ParameterSpec spec=specs.get(id);return stored!=null?stored:spec==null?0f:spec.defaultNormalised(); }
    /**
     * Drafts never notify listeners or touch the stored values.
     */
    public void hold(String id,float value){drafts.put(id,value);}public void release(String id){drafts.remove(id);}
    /**
     * Unknown ids are ignored. Outside native mode the display override is dropped so local
     * formatting shows the new value. Incoming updates pass false, and applyMessage notifies once
     * instead.
     */
    public void setNormalised(String id, float value, boolean commit) { ParameterSpec s=specs.get(id); if(s!=null){values.put(id,s.clampNormalised(value));if(!nativeState)displayOverrides.remove(id);if(commit)notifyChanged();} }
    public void setRawValue(String id, float raw, boolean commit) { ParameterSpec s=specs.get(id); if(s!=null)setNormalised(id,s.normalisedFromValue(raw),commit); }
    public void resetParameter(String id) { ParameterSpec s=specs.get(id); if(s!=null)setNormalised(id,s.defaultNormalised(),true); }
    /**
     * Every spec gets its default, and values for ids without a spec are dropped.
     */
    public void resetToDefaults(boolean commit) { values.clear(); displayOverrides.clear(); for(ParameterSpec s:specs.values()) values.put(s.id,s.defaultNormalised()); if(commit)notifyChanged(); }
    public String getDisplayValue(ParameterSpec param) { String text=displayOverrides.get(param.id);return text!=null?text:param.formatNormalised(getNormalised(param.id)); }
    public boolean isDiscrete(String id){ParameterSpec spec=specs.get(id);return discrete.contains(id)||spec!=null&&spec.scale==ParameterSpec.Scale.BOOLEAN;}

    /**
     * Writes one object per page. The sorted hidden keys are stored only on the first page, and
     * restorePages reads them from any page.
     */
    public String savePages(){JSONArray array=new JSONArray();try{for(Page page:pages){JSONArray ids=new JSONArray();for(ParameterSpec spec:page.parameters)ids.put(spec.id);array.put(new JSONObject().put("id",page.id).put("title",page.title).put("parameters",ids).put("labels",new JSONArray(page.labels)).put("defaultKey",page.defaultKey).put("custom",page.custom));}if(!pages.isEmpty()&&!hiddenDefaults.isEmpty()){List<String>deleted=new ArrayList<>(hiddenDefaults);Collections.sort(deleted);array.getJSONObject(0).put("hiddenDefaults",new JSONArray(deleted));}}catch(JSONException error){throw new IllegalStateException(error);}return array.toString();}
    /**
     * Parses into local lists first, so any failure returns false with the model untouched. Limits
     * are 1 to 32 pages, unique non-empty ids, exactly six ids and labels, and up to 64 hidden
     * keys of 1 to 128 characters. A missing "custom" is decided by matchesFallback. A custom page
     * carrying a key gets a fresh id and loses the key. Placeholder specs join specs, and the
     * empty signature forces the next default rebuild.
     */
    public boolean restorePages(String stored){if(stored==null||stored.isEmpty())return false;List<Page> restored=new ArrayList<>();Set<String> ids=new HashSet<>();Set<String> deletedDefaults=new HashSet<>();try{JSONArray array=new JSONArray(stored);if(array.length()<1||array.length()>32)return false;for(int index=0;index<array.length();index++){JSONObject value=array.getJSONObject(index);String id=value.getString("id");JSONArray parameterIds=value.getJSONArray("parameters");JSONArray labels=value.getJSONArray("labels");if(id.isEmpty()||!ids.add(id)||parameterIds.length()!=6||labels.length()!=6)return false;List<ParameterSpec> parameters=new ArrayList<>();List<String> labelList=new ArrayList<>();for(int slot=0;slot<6;slot++){String parameterId=parameterIds.getString(slot);String label=labels.getString(slot);if(parameterId.isEmpty())return false;ParameterSpec spec=specs.get(parameterId);if(spec==null)spec=new ParameterSpec(parameterId,label,label,"",0,1,0,ParameterSpec.Scale.LINEAR,BLUE);parameters.add(spec);labelList.add(label);}String title=value.getString("title");String defaultKey=value.optString("defaultKey",legacyPageKey(id));boolean custom=value.has("custom")?value.getBoolean("custom"):!matchesFallback(id,title,parameters,labelList);String stableId=custom&&!defaultKey.isEmpty()?UUID.randomUUID().toString():id;restored.add(new Page(stableId,title,parameters,labelList,custom?"":defaultKey,custom));JSONArray deleted=value.optJSONArray("hiddenDefaults");if(deleted!=null){if(deleted.length()>64)return false;for(int i=0;i<deleted.length();i++){String key=deleted.getString(i);if(key.isEmpty()||key.length()>128)return false;deletedDefaults.add(key);}}}}catch(JSONException error){return false;}pages.clear();pages.addAll(restored);hiddenDefaults.clear();hiddenDefaults.addAll(deletedDefaults);defaultPagesSignature="";for(Page page:pages)for(ParameterSpec parameter:page.parameters)if(!specs.containsKey(parameter.id))specs.put(parameter.id,parameter);currentPage=0;notifyChanged();return true;}
    /**
     * A stored page counts as built-in only if its id, title, labels and all six parameter ids
     * equal one fallback page.
     */
    private boolean matchesFallback(String id,String title,List<ParameterSpec> parameters,List<String> labels){for(Page candidate:fallbackPages){if(!candidate.id.equals(id)||!candidate.title.equals(title)||!candidate.labels.equals(labels))continue;boolean matched=true;for(int i=0;i<6;i++)matched&=candidate.parameters.get(i).id.equals(parameters.get(i).id);if(matched)return true;}return false;}

    private void notifyChanged() { if(listener!=null)listener.onRemoteModelChanged(); }

    /**
     * US symbols, no grouping and HALF_UP rounding; for example, 12.5 with pattern "0" formats as
     * "13".
     */
    public static final class DisplayNumbers{final DecimalFormat integer=number("0"),one=number("0.0"),two=number("0.00");private static DecimalFormat number(String pattern){DecimalFormat format=new DecimalFormat(pattern,DecimalFormatSymbols.getInstance(Locale.US));format.setGroupingUsed(false);format.setRoundingMode(RoundingMode.HALF_UP);return format;}}
    /**
     * Reformats only when "choices" is present and empty and "text" parses to a finite number with
     * a known unit. For example, 15000 Hz becomes "15.0 kHz" and 440 Hz becomes "440 Hz". Every
     * other case returns the text followed by the unit.
     */
    public static String formatPluginValue(JSONObject parameter){String text=parameter.optString("text");String unit=parameter.optString("unit");JSONArray choices=parameter.optJSONArray("choices");if(choices!=null&&choices.length()==0)try{double value=Double.parseDouble(text);DisplayNumbers numbers=displayNumbers.get();if(Double.isFinite(value))switch(unit){case"%":return numbers.integer.format(value)+" %";case"Hz":return value>=1000?numbers.one.format(value/1000)+" kHz":numbers.integer.format(value)+" Hz";case"s":return numbers.two.format(value)+" s";case"dB":return numbers.one.format(value)+" dB";case"ms":return numbers.integer.format(value)+" ms";}}catch(NumberFormatException ignored){}return text+(unit.isEmpty()?"":" "+unit);}
}
