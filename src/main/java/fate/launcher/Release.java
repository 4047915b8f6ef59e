/*
 * Turns a signed release description into checked fields, downloads the client jar it names and
 * records it as the current install. read requires an envelope of exactly payload and signature,
 * checks the payload against a bundled RSA public key, then the constructor validates each field.
 * download and activate rely on the resulting sha and size through verifies. Files are written to
 * temporary names and moved into place with move. installed re-reads current.properties through
 * read, so the stored envelope is verified again on every load.
 */
package fate.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;

/** Verifies all download metadata before any downloaded byte can be launched. */
public final class Release {
	/**
	 * connection accepts only addresses on this host under this path prefix, so every resolved
	 * download path must stay beneath it.
	 */
	public static final String BASE = "https://game-updates.example/client-updates/";
	/**
	 * A release whose minimumLauncher is above this value is rejected with NewLauncherRequired.
	 */
	public static final int LAUNCHER_VERSION = 1;
	public final String version, sha, path;
	/**
	 * envelope keeps the whole signed file rather than the payload alone, so activate stores bytes
	 * that read can verify again.
	 */
	public final long sequence, size; public final byte[] envelope;
	/**
	 * Checks run in order: format and channel, required fields, numbers, launcher level, then
	 * patterns. For example, version "2.4.1-rc.1" passes and "2.4" fails; size must lie between
	 * 1024 and 536,870,912 bytes; path must be one segment such as releases/2.4.1/client.jar;
	 * javaMajor must be exactly "11". NewLauncherRequired is not a NumberFormatException, so it
	 * escapes the catch unchanged.
	 */
	private Release(Properties value, byte[] raw) throws IOException { if (!"1".equals(value.getProperty("format")) || !"stable".equals(value.getProperty("channel"))) throw new IOException("Unsupported release channel"); version=required(value,"version"); sha=required(value,"sha256"); path=required(value,"path"); try { sequence=Long.parseLong(required(value,"sequence")); size=Long.parseLong(required(value,"size")); if (Integer.parseInt(required(value,"minimumLauncher")) > LAUNCHER_VERSION) throw new NewLauncherRequired(); } catch (NumberFormatException e) { throw new IOException("Invalid release number", e); } if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-zA-Z0-9.-]+)?") || !sha.matches("[a-f0-9]{64}") || sequence < 1 || size < 1024 || size > 512L*1024*1024) throw new IOException("Invalid release metadata"); if (!path.matches("releases/[a-zA-Z0-9._-]+/client\\.jar") || !"11".equals(value.getProperty("javaMajor"))) throw new IOException("Invalid client path or Java version"); envelope=raw.clone(); }
	/**
	 * A blank value counts as missing.
	 */
	private static String required(Properties v,String k) throws IOException { String r=v.getProperty(k); if(r==null||r.isBlank())throw new IOException("Missing release field "+k); return r; }
	/**
	 * Being its own IOException subclass lets callers tell this case apart from other read
	 * failures.
	 */
	public static final class NewLauncherRequired extends IOException { NewLauncherRequired(){super("A newer launcher is required. Download it from game-updates.example.");} }
	/**
	 * The 65,536-byte cap matches remoteMetadata. Set equality rejects any envelope with extra or
	 * absent keys, and a bad Base64 string throws IllegalArgumentException. The signature covers
	 * the raw payload bytes, and those bytes are parsed into fields only after it verifies.
	 */
	public static Release read(byte[] bytes) throws Exception { if(bytes.length>65_536)throw new IOException("Release metadata too large"); var outer=new Properties(); outer.load(new ByteArrayInputStream(bytes)); if(!outer.stringPropertyNames().equals(Set.of("payload","signature")))throw new IOException("Invalid signed envelope"); byte[] payload=Base64.getDecoder().decode(required(outer,"payload")); byte[] signature=Base64.getDecoder().decode(required(outer,"signature")); byte[] key; try(InputStream in=Release.class.getResourceAsStream("/fate/launcher/release-public.der")){if(in==null)throw new IOException("Missing update key"); key=in.readAllBytes();} var spec=new X509EncodedKeySpec(key); PublicKey publicKey=KeyFactory.getInstance("RSA").generatePublic(spec); Signature verifier=Signature.getInstance("SHA256withRSA"); verifier.initVerify(publicKey); verifier.update(payload); if(!verifier.verify(signature))throw new GeneralSecurityException("Update signature is invalid"); var values=new Properties(); values.load(new ByteArrayInputStream(payload)); return new Release(values,bytes); }
	/**
	 * Reads in 64 KiB chunks, so a large jar never has to fit in memory.
	 */
	public static String hash(Path file) throws Exception { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(var in=Files.newInputStream(file)){byte[]d=new byte[65_536];int n;while((n=in.read(d))!=-1)digest.update(d,0,n);} return hex(digest.digest()); }
	/**
	 * Each byte becomes two lowercase digits, e.g. -1 gives "ff", so a 32-byte SHA-256 digest
	 * gives the 64 characters the sha pattern expects.
	 */
	static String hex(byte[] value) { var b=new StringBuilder(); for(byte x:value)b.append(String.format("%02x",x&255)); return b.toString(); }
	/**
	 * The size check comes first, so a file of the wrong length is rejected without hashing.
	 */
	public boolean verifies(Path file) throws Exception { return Files.isRegularFile(file)&&Files.size(file)==size&&hash(file).equals(sha); }
	/**
	 * The folder is named by the hash, so different builds never share a path and an already
	 * verified jar can be reused.
	 */
	public Path client(Path data){return data.resolve("releases").resolve(sha).resolve("client.jar");}
	/**
	 * Reading one byte past the limit shows an oversized body without reading all of it.
	 */
	public static byte[] remoteMetadata() throws Exception { try(InputStream in=connection(URI.create(BASE+"stable.properties")).getInputStream()){ byte[] value=in.readNBytes(65_537); if(value.length>65_536)throw new IOException("Release metadata too large"); return value; } }
	/**
	 * Only https, the expected host, the default port, no user info and the expected path prefix
	 * pass. Redirects are not followed, so the body always comes from that address, and a non-200
	 * status disconnects and throws.
	 */
	private static URLConnection connection(URI uri) throws IOException { if(!"https".equals(uri.getScheme())||!"game-updates.example".equals(uri.getHost())||uri.getPort()!=-1||uri.getUserInfo()!=null||!uri.getPath().startsWith("/client-updates/"))throw new IOException("Unexpected download address"); var connection=(HttpURLConnection)uri.toURL().openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(20000); connection.setUseCaches(false); connection.setRequestProperty("User-Agent","FATE-Launcher/1.0"); connection.setRequestProperty("Cache-Control","no-cache"); int code=connection.getResponseCode(); if(code!=HttpURLConnection.HTTP_OK){connection.disconnect();throw new IOException("Update service returned HTTP "+code);} return connection; }
	/**
	 * Returns at once when a verified jar is already in place. The transfer aborts once the bytes
	 * exceed the signed size or 300 seconds (300,000,000,000 ns) pass, and progress receives bytes
	 * so far and the expected total after each chunk. The partial file is hashed before it
	 * replaces the target.
	 */
	public void download(Path data,BiConsumer<Long,Long> progress) throws Exception { Path target=client(data); Files.createDirectories(target.getParent()); if(verifies(target))return; Path partial=Files.createTempFile(target.getParent(),"download-",".partial"); try{ URLConnection c=connection(URI.create(BASE).resolve(path)); long start=System.nanoTime(),done=0; try(InputStream in=c.getInputStream();OutputStream out=Files.newOutputStream(partial)){byte[]d=new byte[65_536];int n;while((n=in.read(d))!=-1){done+=n;if(done>size||System.nanoTime()-start>300_000_000_000L)throw new IOException("Download exceeded release limits");out.write(d,0,n);progress.accept(done,size);}} if(!verifies(partial))throw new IOException("The downloaded client did not match its signed release"); move(partial,target);}finally{Files.deleteIfExists(partial);} }
	/**
	 * Where the file system cannot move atomically, it falls back to a plain replacing move.
	 */
	public static void move(Path from, Path to) throws IOException { try { Files.move(from,to,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); } catch(AtomicMoveNotSupportedException e){ Files.move(from,to,StandardCopyOption.REPLACE_EXISTING); } }
	/**
	 * Requires the jar to verify, stores the envelope beside it, and copies the old
	 * current.properties to previous.properties before swapping in the new one through a temporary
	 * file.
	 */
	public void activate(Path data) throws Exception { if(!verifies(client(data)))throw new IOException("Cannot activate an unverified client"); Files.write(client(data).resolveSibling("release.properties"),envelope); Path current=data.resolve("current.properties"); Path previous=data.resolve("previous.properties"); if(Files.isRegularFile(current))Files.copy(current,previous,StandardCopyOption.REPLACE_EXISTING); Path partial=Files.createTempFile(data,"current-",".partial");try{Files.write(partial,envelope);move(partial,current);}finally{Files.deleteIfExists(partial);} }
	/**
	 * Returns null when nothing is installed; otherwise the stored file goes through the full
	 * signature and field checks, and any failure throws.
	 */
	public static Release installed(Path data) throws Exception { Path current=data.resolve("current.properties"); if(!Files.isRegularFile(current))return null; return read(Files.readAllBytes(current)); }
}
