H,1
32,/tiles.png
02,4
>r
I
;
