package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Este serviço gerencia o carregamento, salvamento e processamento de playlists para o reprodutor de audio.
 * Aceita solicitações para carregar, salvar, expandir ou cancelar operações.
 * Quando uma solicitação de cancelamento é recebida e uma solicitação é executada, sai imediatamente.
 * Ele emite transmissões para indicar playlists carregadas, salvas ou expandidas, ou para indicar erros ao executar operações.
 */
public class Audio154697_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and carries the playlist from a LOAD to a later
	 * EXPAND or SAVE. Only a successful load or expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Every action and broadcast name is built from this prefix, and getPrefix exposes it.
	 * Changing it renames everything that senders and receivers match on.
	 */
	private static String _PREFIX = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154697.PlaylistManager.";

	/** Nome das preferências onde o status é guardado (o prefixo sem o ponto final). */
	private static final String PREFS_NAME = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154697.PlaylistManager";

	private static final String ACTION_CANCEL = _PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = _PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = _PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = _PREFIX + "action.EXPAND";

	/**
	 * Extra keys are not built from _PREFIX, so getPrefix does not cover them. Both sides must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The status is stored as the enum name() and read back with valueOf. Renaming a
	 * PlaylistStatus constant makes an older stored value throw in getStatus.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = _PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = _PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = _PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast enviado quando ocorre um erro ao carregar, salvar ou expandir uma playlist */
	private static final String BROADCAST_ERROR = _PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcaster;
	/**
	 * onStartCommand sets these on the main thread while onHandleIntent reads them on the worker
	 * thread, so they must stay volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio154697_PlaylistManager() {
		super("Audio154697_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so destroying the service
		// does not flag a save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || (loader.isRunning() ))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cria uma intenção de carregar playlist.
	 *
	 * @param filename
	 *            O nome do arquivo completo da playlist a ser carregada.
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD,null, context, Audio154697_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent would apply its one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Verifica se um arquivo de playlist existe e se não está desatualizado, e o carrega.
	 *
	 * @param filename O nome de arquivo da playlist a ser carregada.
	 * @param maxAgeMillis A maior idade permitida do arquivo, em milissegundos; se for maior, o arquivo está desatualizado.
	 * Um valor menor ou igual a zero aceita qualquer idade.
	 * @return A playlist carregada ou, se o arquivo estiver desatualizado ou não puder ser lido, nulo.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null){
			return playlist;
		}
		try {
		
			// The time is taken before loading, so the time spent reading does not add to the
			// file's age.
			long creationTime = System.currentTimeMillis();

			loader.load(this, filename);

			// Returns null. A failure sets ERROR_LOADING; a cancel leaves the status at whatever
			// the caller set (LOADING from onHandleIntent).
			if (loader.isCancelled() || (loader.hasFailed() )) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Se a idade do arquivo for inválida ou ele tiver mais de maxAgeMillis milissegundos, ele estará desatualizado.
			long fileAge = creationTime - loader.timestamp;


			// Example: maxAgeMillis 86400000 and a file modified 2 h ago gives fileAge 7200000,
			// which is fresh. A lastModified in the future gives a negative age, which counts as
			// stale unless maxAgeMillis <= 0.
			if (maxAgeMillis <= 0L || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
				// O arquivo não está desatualizado, então tentamos criar uma playlist a partir dele.
				playlist = loader.getPlaylist(this);
				
				// FRESH is stored before AudioService is told and before the LOADED broadcast, so
				// anyone reading getStatus then already sees it.
				setStatus(PlaylistStatus.FRESH);
				
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		
		} catch (FileNotFoundException e) {
			// This catch must stay ahead of IOException, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Retorna o status atual do gerenciador de playlist para a aplicação.
	 *
	 * @return o status da playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The stored status outlives the service, so a value written
		// before the process died is still reported afterwards.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Retorna a raiz das chaves para todas as chaves de intent.
	 *
	 * @return O prefixo deste aplicativo.
	 */
	public static String getPrefix() {
		return _PREFIX;
	}

	/**
	 * Seta a playlist atual (usado p/ sincronizar os itens do componente q solicitou o carregamento da playlist).
	 *
	 * @param playlist - A nova playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Salva a playlist a um arquivo.
	 *
	 * @param playlist - A playlist a ser salva.
	 * @param filename - O nome do arquivo completo onde a playlist é salva.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Salva a playlist atual para um arquivo.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Null playlist, or null or empty filename, skips this block and ends in ERROR_SAVING.
			// A null filename is then left out of the error broadcast.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast so receivers reading getStatus agree with
				// it.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Verifica se o serviço atualmente está carregando ou expandindo.
	 *
	 * @param context o contexto usado para ler o status
	 *
	 * @return true, se o serviço está carregando ou expandindo
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Verifica se o serviço atualmente está expandindo.
	 *
	 * @param context o contexto usado para ler o status
	 *
	 * @return true, se o serviço estiver expandindo
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Verifica se o serviço atualmente está salvando ou expandindo.
	 *
	 * @param context o contexto usado para ler o status
	 *
	 * @return true, se o serviço estiver salvando ou expandindo
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Define o modo do serviço para carregando, salvando, expandindo, salvo, expandido ou cancelado.
	 *
	 * @param newStatus o novo status, também guardado nas preferências
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				// commit writes to disk synchronously on the calling thread, which is the worker
				// thread when called from onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * Difunde um erro que ocorreu durante a operação.
	 *
	 * @param filename o nome do arquivo da playlist
	 * @param playlistID a id da playlist
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the stage that failed, e.g. ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Retorna a playlist atual (usado p/ sincronizar os itens do componente q solicitou o carregamento da playlist).
	 * @return a playlist atual
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null ) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so every later intent handled by this instance also sees the
				// cancel.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lida com um novo intent: carrega, expande ou salva a playlist conforme a ação.
	 * O cancelamento é tratado em onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 86400000 ms = 24 × 60 × 60 × 1000, i.e. one day. It is used only when the extra
				// is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// Um dia serve como valor padrão.
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel that arrived during the load discards even a loaded playlist.
				if (this.cancelRequested || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (pl != null) {
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						AudioService.onPlaylistLoaded(pl);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed or was cancelled.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist orig = currentPlaylist;
				Resources res;
				String id;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;

				// Expanding needs a playlist already loaded into currentPlaylist.
				if (orig != null) {
					id = orig.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Verifica se foram fornecidos recursos para expandir, e se a playlist será salva após a expansão.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each id must name a string-array resource. A missing extra leaves 0, which
				// getStringArray rejects with Resources.NotFoundException.
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one does not, and then reaches
				// savePlaylist, which records ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (this.cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orig.id);
					return;
				} else if (orig != null && (res = getResources()) != null) {
					this.expander = new Playlist.PlaylistExpander(orig.id, orig.name);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expanded playlist keeps the original's metadata.
						expander.title = orig.title;
						expander.author = orig.author;
						expander.description = orig.description;
						expander.copyright = orig.copyright;
						pl = expander.addTracks(files, titles, descriptions, trackTypes).build();	
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the optional save, so a later SAVE writes the expanded
						// playlist.
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Salva se autosave está ativado.
						savePlaylist(pl, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If nothing was loaded, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);	
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// O cancelamento é tratado em onStartCommand.
			}
		}
	}
}
