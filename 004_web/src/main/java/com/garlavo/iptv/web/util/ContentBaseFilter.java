package com.garlavo.iptv.web.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ContentBaseFilter<T> {

	private long min, max;
	private boolean log;
	private File file;
	private List<T> list;
	private final static Log _logger = LogFactory.getLog( "web.ContentBaseFilter" );

	public ContentBaseFilter(boolean log, File file, List<T> list) {
		this.log = log;
		this.file = file;
		this.list = list;
	}

	/** filter file from byte of min to byte of max, if min<1 then min=0, if max<1 then max=end */
	public void handleRange( long min, long max ){
		this.min = min;
		this.max = max;
	}

	/** 
	 * @param time_min inclusive
	 * @param time_max inclusive */
	public final void timeRange( final int shards, final int tlen, final String time_min, final String time_max ) {
		final int sz = shards+1;
		long[] arr = new long[sz];
		String[] lines = new String[sz];
		if( !shard( shards, arr, lines ) )
			return;
		long pos1=-1, pos2=-1;
		for( int i=0; i<sz && (pos1==-1||pos2==-1); ++i ){
			String line = lines[i];
			if( line == null || line.length() < tlen )
				continue;
			String time = line.substring( 0, tlen );
			int pos;
			if( pos1==-1 && (pos=time_min.compareTo( time )) <=0 )
				pos1 = arr[ pos == 0 ? i : Math.max( 0, i-1 ) ];
			if( pos2==-1 && (pos=time_max.compareTo( time )) <=0 )
				pos2 = arr[ pos == 0 ? Math.min( shards, i+1 ) : i ];
		}
		handleRange( pos1, pos2 );
	}

	/**
	 * @param arr to store the start pointer of each shard's first data line, last entry is the file length
	 * @param lines to store each shard's first data line, last entry is empty
	 * @return true if every shard got a data line */
	public final boolean shard( final int shards, final long[] arr, final String[] lines ){
		if( !file.isDirectory() && shards >= 2 
			&& arr != null && arr.length == shards+1 && lines != null && lines.length == shards+1 )
			{
			  RandomAccessFile raf = null;
			  try{
				  raf = new RandomAccessFile(file, "r");
				  long sz = raf.length(), step = sz/shards;
				  if( step < 1 )
					  return false;
				  int i;
				  for( i=0; i<shards; ++i ){
					  raf.seek(i*step);
					  if( i != 0 )
						  raf.readLine();
					  String line = raf.readLine();
					  long pos = raf.getFilePointer();
					  while( pos < sz && ( line.startsWith("#") || line.length() < 1 ) ){
						  line = raf.readLine();
						  pos = raf.getFilePointer();
					  }
					  if( line.startsWith("#") || line.length() < 1 )
						  break;
					  arr[i] = pos-line.length(); //start position of this line
					  lines[i] = line;
				  }
				  if(i != shards)
					  return false;
				  arr[i]=sz;lines[i]="";
				  return true;
			  }catch( Exception e ){
				  return false;
			  }finally{
				  try{ if(raf!=null)
						  raf.close(); }catch( Exception e ){}
			  }
			}
		return false;
	}
	
	public final int handle() {
		int ret = 0;
		if( log )
			_logger.info(" ==== file ==== " + WebUtil.pathf( file ));
		if (file.isDirectory() || (list == null))
			return ret;
		RandomAccessFile raf = null;
		try{
			String line = "";
			raf = new RandomAccessFile( file, "r" );
			long lines=0, pos=( min < 1 ? 0 : min ), last=( max < 1 ? raf.length() : max );
			if( pos >= last )
				return ret;
			raf.seek( pos );
			while( pos < last ){
				++lines;
				line = raf.readLine();
				pos = raf.getFilePointer();
				if( line.startsWith("#") || line.length() < 1 )
					continue;
				T obj = filter(lines, line);
				if(obj==null)
					continue;
				++ret;
				list.add( obj );
				if( log )
					_logger.info(" ==== match ==== " + lines + ", " + line );
			}
		}catch(Exception e){
		}finally{
			try{ if(raf!=null) raf.close(); }catch( Exception e ){}
		}
		return ret;
	}
	
	public boolean isLog() {
		return log;
	}

	public abstract T filter(long lineNumber, String line);
}
