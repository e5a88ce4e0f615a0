/*
 * Talks to a Jellyfin-style media server over HTTP and turns its JSON replies into
 * PlaylistParser.Item lists. login posts credentials and stores the returned token and user id in
 * the ListStore.Entry. ensureAuth reuses those fields while a probe request still succeeds, and
 * otherwise logs in again. loadCatalog walks the user's library views and fills one list through
 * addItems and addLive, while episodes fetches one series on demand. Every request goes through
 * get or post, then open for headers and read for the body, and the Entry is changed in place so
 * callers see the refreshed host, token and name.
 */
package com.dorledex.coneplay;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class JellyfinApi {
    private static final String CLIENT = "ConePlay";
    private static final String DEVICE = "Android";
    private static final String VERSION = "1.0.0";

    static boolean looksUrl(String value){
        if(value==null) return false;
        String t=value.toLowerCase();
        return t.contains("jellyfin")||t.contains(":8096")||t.contains(":8920")||t.contains("/emby")||t.contains(":8097");
    }

    /**
     * Plain substring test on the raw JSON text, without parsing: it needs "ServerName" plus
     * either "ProductName" or a quoted "Id" key.
     */
    static boolean looksPublic(String json){
        if(json==null) return false;
        return json.contains("ServerName")&&(json.contains("ProductName")||json.contains("\"Id\""));
    }

    /**
     * Unauthenticated GET, with no token, on the normalized host; the raw body is returned
     * unparsed.
     */
    static String publicInfo(String host) throws Exception {
        return get(normalize(host)+"/System/Info/Public", null, false);
    }

    static ListStore.Entry login(ListStore.Entry entry) throws Exception {
        if(entry==null) return null;
        // A non-empty host field wins; otherwise the saved url is used as the server address.
        String host=normalize(entry.host!=null&&entry.host.length()>0?entry.host:entry.url);
        if(host.length()==0) throw new Exception("Falta el servidor Jellyfin");
        JSONObject body=new JSONObject();
        body.put("Username", entry.user==null?"":entry.user);
        body.put("Pw", entry.pass==null?"":entry.pass);
        // The password is sent under both "Pw" and "Password" keys with the same value; null user
        // or password becomes an empty string.
        body.put("Password", entry.pass==null?"":entry.pass);
        String raw=post(host+"/Users/AuthenticateByName", body.toString(), null);
        JSONObject data=new JSONObject(raw);
        String token=data.optString("AccessToken","");
        JSONObject user=data.optJSONObject("User");
        String userId=user==null?"":user.optString("Id","");
        String userName=user==null?"":user.optString("Name","");
        // Both a token and a user id are required, and the entry is only modified after this
        // check, so a rejected login leaves its fields untouched.
        if(token.length()==0||userId.length()==0) throw new Exception("Login Jellyfin rechazado");
        entry.kind="jellyfin";
        entry.host=host;
        entry.url=host;
        entry.token=token;
        entry.userId=userId;
        // A name is only filled in when empty: the server's public name first, then "Jellyfin ·
        // user", then plain "Jellyfin"; a failing public-info lookup is swallowed.
        if(entry.name==null||entry.name.length()==0){
            String serverName="";
            try{
                JSONObject pub=new JSONObject(get(host+"/System/Info/Public", null, false));
                serverName=pub.optString("ServerName","");
            }catch(Exception ignored){}
            if(serverName.length()>0) entry.name=serverName;
            else if(userName.length()>0) entry.name="Jellyfin · "+userName;
            else entry.name="Jellyfin";
        }
        return entry;
    }

    static ArrayList<PlaylistParser.Item> loadCatalog(ListStore.Entry entry) throws Exception {
        ArrayList<PlaylistParser.Item> out=new ArrayList<PlaylistParser.Item>();
        ensureAuth(entry);
        String host=normalize(entry.host);
        String url=host+"/Users/"+entry.userId+"/Views";
        JSONObject root=new JSONObject(get(url, entry.token, true));
        JSONArray views=root.optJSONArray("Items");
        if(views!=null){
            for(int i=0;i<views.length();i++){
                JSONObject view=views.optJSONObject(i);
                if(view==null) continue;
                String id=view.optString("Id","");
                String name=view.optString("Name","Biblioteca");
                String type=view.optString("CollectionType","").toLowerCase();
                // The CollectionType picks the type filter and section: tvshows SERIES,
                // movies/homevideos/boxsets MOVIES, music LIVE, livetv as channels, and anything
                // else as a mixed query with section 0, which toItem resolves per item. Views
                // without an id, and playlists, books and photos, are skipped.
                if(id.length()==0||"playlists".equals(type)||"books".equals(type)||"photos".equals(type))continue;
                if("tvshows".equals(type)) addItems(out, entry, id, name, "Series", PlaylistParser.SECTION_SERIES);
                else if("movies".equals(type)||"homevideos".equals(type)||"boxsets".equals(type)) addItems(out, entry, id, name, "Movie,Video", PlaylistParser.SECTION_MOVIES);
                else if("music".equals(type)||"musicvideos".equals(type)) addItems(out, entry, id, name, "Audio,MusicVideo", PlaylistParser.SECTION_LIVE);
                else if("livetv".equals(type)) addLive(out, entry, name);
                else addItems(out, entry, id, name, "Movie,Series,Video,Audio,TvChannel", 0);
            }
        }
        // addItems and addLive swallow their own errors, so only auth and the Views request can
        // throw. SECTION_LIVE also holds music items and livetv channels, so the channel list is
        // only fetched here when nothing landed in SECTION_LIVE.
        if(!hasSection(out,PlaylistParser.SECTION_LIVE)) addLive(out, entry, "TV en vivo");
        return out;
    }

    static ArrayList<PlaylistParser.Item> episodes(ListStore.Entry entry, String seriesId, String seriesName) throws Exception {
        ArrayList<PlaylistParser.Item> out=new ArrayList<PlaylistParser.Item>();
        ensureAuth(entry);
        // The series id goes into the path unencoded, and at most 800 episodes are requested.
        String url=normalize(entry.host)+"/Shows/"+seriesId+"/Episodes?userId="+ListStore.enc(entry.userId)+"&Fields=Overview&Limit=800";
        JSONObject root=new JSONObject(get(url, entry.token, true));
        JSONArray items=root.optJSONArray("Items");
        if(items==null) return out;
        for(int i=0;i<items.length();i++){
            JSONObject ep=items.optJSONObject(i);
            if(ep==null) continue;
            String id=ep.optString("Id","");
            if(id.length()==0) continue;
            // A missing season becomes 0, and a missing episode number becomes the list position
            // plus one. For example, the third entry in season 2 without IndexNumber is titled "T2
            // E3  ·  Name".
            int season=ep.optInt("ParentIndexNumber",0);
            int epNo=ep.optInt("IndexNumber",i+1);
            String title=ep.optString("Name","Episodio "+epNo);
            PlaylistParser.Item item=new PlaylistParser.Item(streamUrl(entry,id,false), "T"+season+" E"+epNo+"  ·  "+title, seriesName, imageUrl(entry,id), String.valueOf(epNo));
            item.section=PlaylistParser.SECTION_SERIES;
            out.add(item);
        }
        return out;
    }

    /**
     * Fetches up to 2000 items recursively under one view, sorted by name. Any network or parse
     * failure ends the view silently, keeping whatever was already added to out.
     */
    private static void addItems(ArrayList<PlaylistParser.Item> out, ListStore.Entry entry, String parentId, String group, String types, int forcedSection){
        try{
            String url=normalize(entry.host)+"/Users/"+entry.userId+"/Items?ParentId="+ListStore.enc(parentId)+"&Recursive=true&IncludeItemTypes="+ListStore.enc(types)+"&Fields=Genres,PrimaryImageAspectRatio&SortBy=SortName&SortOrder=Ascending&Limit=2000";
            JSONObject root=new JSONObject(get(url, entry.token, true));
            JSONArray items=root.optJSONArray("Items");
            if(items==null)return;
            for(int i=0;i<items.length();i++){
                PlaylistParser.Item item=toItem(entry, items.optJSONObject(i), group, forcedSection);
                if(item!=null) out.add(item);
            }
        }catch(Exception ignored){}
    }

    private static void addLive(ArrayList<PlaylistParser.Item> out, ListStore.Entry entry, String group){
        try{
            String url=normalize(entry.host)+"/LiveTv/Channels?userId="+ListStore.enc(entry.userId)+"&EnableFavoriteSorting=true&Limit=800";
            JSONObject root=new JSONObject(get(url, entry.token, true));
            JSONArray items=root.optJSONArray("Items");
            if(items==null)return;
            for(int i=0;i<items.length();i++){
                JSONObject ch=items.optJSONObject(i);
                if(ch==null)continue;
                String id=ch.optString("Id","");
                if(id.length()==0)continue;
                String name=ch.optString("Name","Canal");
                String number=ch.optString("ChannelNumber","");
                // The channel number fills the same constructor slot that episodes use for the
                // episode number.
                PlaylistParser.Item item=new PlaylistParser.Item(streamUrl(entry,id,false), name, group, imageUrl(entry,id), number);
                item.section=PlaylistParser.SECTION_LIVE;
                out.add(item);
            }
        }catch(Exception ignored){}
    }

    /**
     * Returns null for container or non-playable types, and for entries without an id, so callers
     * just skip them.
     */
    private static PlaylistParser.Item toItem(ListStore.Entry entry, JSONObject it, String group, int section){
        if(it==null)return null;
        String id=it.optString("Id","");
        if(id.length()==0)return null;
        String type=it.optString("Type","");
        if("Folder".equals(type)||"CollectionFolder".equals(type)||"BoxSet".equals(type)||"Season".equals(type)||"Trailer".equals(type)||"Playlist".equals(type)||"MusicAlbum".equals(type)||"Person".equals(type))return null;
        String name=it.optString("Name","Item");
        // The item's first genre overrides the view name as its group.
        String g=firstGenre(it);
        if(g.length()==0)g=group;
        boolean audio="Audio".equals(type)||"MusicVideo".equals(type);
        // In a mixed view, section 0 becomes SERIES for Series, MOVIES for Movie or Video, and LIVE
        // for everything else, such as Audio or TvChannel.
        if(section==0){
            if("Series".equals(type)) section=PlaylistParser.SECTION_SERIES;
            else if("Movie".equals(type)||"Video".equals(type)) section=PlaylistParser.SECTION_MOVIES;
            else section=PlaylistParser.SECTION_LIVE;
        }
        PlaylistParser.Item item;
        // A series gets a "jellyfin-series:" pseudo-URL instead of a stream URL, and its id is
        // also kept in seriesId.
        if("Series".equals(type)) item=new PlaylistParser.Item("jellyfin-series:"+id, name, g, imageUrl(entry,id), "");
        else item=new PlaylistParser.Item(streamUrl(entry,id,audio), name, g, imageUrl(entry,id), "");
        item.section=section;
        if("Series".equals(type))item.seriesId=id;
        return item;
    }

    private static String firstGenre(JSONObject it){
        JSONArray g=it.optJSONArray("Genres");
        if(g==null||g.length()==0)return"";
        String v=g.optString(0,"");
        // JSONArray.optString renders a JSON null as the text "null", which is treated as no
        // genre.
        return "null".equals(v)?"":v;
    }

    static String streamUrl(ListStore.Entry entry, String id, boolean audio){
        return normalize(entry.host)+(audio?"/Audio/":"/Videos/")+id+"/stream?static=true&api_key="+ListStore.enc(entry.token);
    }

    /**
     * Asks for the primary image scaled to 160 px height at quality 80, authenticated the same way
     * as streams.
     */
    static String imageUrl(ListStore.Entry entry, String id){
        return normalize(entry.host)+"/Items/"+id+"/Images/Primary?maxHeight=160&quality=80&api_key="+ListStore.enc(entry.token);
    }

    /**
     * The host is normalized and written back before anything else. A stored token is probed with
     * a GET of the user record, and any failure, including HTTP 400 and above, falls through to a
     * full login, which throws if the credentials are rejected.
     */
    static void ensureAuth(ListStore.Entry entry) throws Exception {
        if(entry==null)throw new Exception("Sin cuenta Jellyfin");
        String host=normalize(entry.host!=null&&entry.host.length()>0?entry.host:entry.url);
        entry.host=host;
        if(entry.token!=null&&entry.token.length()>0&&entry.userId!=null&&entry.userId.length()>0){
            try{
                get(host+"/Users/"+entry.userId, entry.token, true);
                return;
            }catch(Exception ignored){}
        }
        login(entry);
    }

    private static boolean hasSection(ArrayList<PlaylistParser.Item> items, int section){
        for(int i=0;i<items.size();i++)if(items.get(i).section==section)return true;
        return false;
    }

    /**
     * Hashes the host and user so the same pair always yields the same device id across runs.
     */
    private static String deviceId(String host, String user){
        return "coneplay-"+Math.abs((host+"|"+user).hashCode());
    }

    /**
     * The token part is appended only when non-empty, so the login request carries client and
     * device fields alone.
     */
    private static String authHeader(String token, String host, String user){
        StringBuilder sb=new StringBuilder();
        sb.append("MediaBrowser Client=\"").append(CLIENT).append("\", Device=\"").append(DEVICE).append("\", DeviceId=\"").append(deviceId(host,user)).append("\", Version=\"").append(VERSION).append("\"");
        if(token!=null&&token.length()>0) sb.append(", Token=\"").append(token).append("\"");
        return sb.toString();
    }

    /**
     * The body is sent as UTF-8 JSON; login passes a null token.
     */
    private static String post(String url, String body, String token) throws Exception {
        HttpURLConnection c=open(url, token, true);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type","application/json; charset=UTF-8");
        try{
            OutputStream os=c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }catch(Exception ex){c.disconnect();throw ex;}
        return read(c);
    }

    private static String get(String url, String token, boolean jellyfinToken) throws Exception {
        HttpURLConnection c=open(url, token, jellyfinToken);
        c.setRequestMethod("GET");
        return read(c);
    }

    /**
     * Uses 12 s connect and 25 s read timeouts. The device id is derived from the URL's host with
     * an empty user, so it varies only by server. The same value is sent under both authorization
     * header names, plus X-Emby-Token when a token exists.
     */
    private static HttpURLConnection open(String url, String token, boolean jellyfinToken) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(25000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent","ConePlay/1.0");
        c.setRequestProperty("Accept","application/json");
        String host="";
        try{host=new URL(url).getHost();}catch(Exception ignored){}
        String auth=authHeader(token,host,"");
        c.setRequestProperty("X-Emby-Authorization", auth);
        c.setRequestProperty("Authorization", auth);
        if(token!=null&&token.length()>0)c.setRequestProperty("X-Emby-Token", token);
        return c;
    }

    /**
     * For codes of 400 and above the error stream is read before throwing, so the error body is
     * drained and then discarded. If the code could not be read it stays 0 and the normal stream
     * is used. If no stream can be opened, the connection is closed and the error carries the
     * code.
     */
    private static String read(HttpURLConnection c) throws Exception {
        int code=0;
        try{code=c.getResponseCode();}catch(Exception ignored){}
        InputStream in=null;
        try{
            if(code>=400)in=c.getErrorStream();
            else in=c.getInputStream();
        }catch(Exception ignored){}
        if(in==null)try{in=c.getInputStream();}catch(Exception ex){c.disconnect();throw new Exception("Jellyfin HTTP "+code);}
        BufferedReader br=new BufferedReader(new InputStreamReader(in,"UTF-8"));
        StringBuilder sb=new StringBuilder();
        char[] buf=new char[8192];
        int n;
        try{
            while((n=br.read(buf))>=0)sb.append(buf,0,n);
            br.close();
        }finally{c.disconnect();}
        if(code>=400)throw new Exception("Jellyfin HTTP "+code);
        return sb.toString();
    }

    static String normalize(String s){
        String h=ListStore.normalizeHost(s);
        int i=h.indexOf('#');if(i>0)h=h.substring(0,i);
        i=h.indexOf('?');if(i>0)h=h.substring(0,i);
        i=h.toLowerCase().indexOf("/web",h.indexOf("://")+3);if(i>0)h=h.substring(0,i);
        while(h.endsWith("/"))h=h.substring(0,h.length()-1);
        return h;
    }
}
