; The project's test ROM: a checkerboard of red and blue tiles, a yellow sprite
; that the pad moves from the IM 1 handler, and a line interrupt at line 95
; that scrolls the lower half one tile right. The tiles sit in ROM page 3,
; mapped in through FFFF. The Game Gear build uses GG colours and turns the red
; tiles green while Start is held.
;   pasmo --equ GG=0 test.asm ../resources/test.sms
;   pasmo --equ GG=1 test.asm ../resources/test.gg
        org 0
        di
        im 1
        ld sp, 0dff0h
        jp main

        org 38h
        jp irq

main:   ld hl, regs
        ld bc, 22 * 256 + 0bfh
        otir
        xor a                   ; palette from colour 0
        out (0bfh), a
        ld a, 0c0h
        out (0bfh), a
        ld hl, pal
        ld bc, 0beh + (palend - pal) * 256
        otir
        ld a, 3                 ; page 3 into slot 2
        ld (0ffffh), a
        ld a, 20h               ; tiles 1 to 3 at VRAM 0020h
        out (0bfh), a
        ld a, 40h
        out (0bfh), a
        ld hl, 8000h
        ld bc, 96 * 256 + 0beh
        otir
        xor a                   ; name table at 3800h, 28 rows of 32
        out (0bfh), a
        ld a, 78h
        out (0bfh), a
        ld d, 28
row:    ld b, 32
        ld e, d
col:    ld a, e                 ; tile 1 or 2 by the parity of row + column
        and 1
        inc a
        out (0beh), a
        xor a
        out (0beh), a
        inc e
        djnz col
        dec d
        jr nz, row
        ld hl, 92 * 256 + 124   ; the sprite's x at C000h, its y at C001h
        ld (0c000h), hl
        call sat
        ld a, 0e0h              ; display and frame interrupt on
        out (0bfh), a
        ld a, 81h
        out (0bfh), a
        ei
loop:   halt
        jr loop

irq:    push af
        push hl
        in a, (0bfh)
        and 80h
        ld a, 8                 ; a line interrupt scrolls one tile
        jr z, scroll
        in a, (0dch)            ; the frame interrupt: the pad moves the sprite
        ld hl, 0c000h
        bit 2, a
        jr nz, $ + 3
        dec (hl)
        bit 3, a
        jr nz, $ + 3
        inc (hl)
        inc hl
        bit 0, a
        jr nz, $ + 3
        dec (hl)
        bit 1, a
        jr nz, $ + 3
        inc (hl)
        call sat
IF GG
        in a, (0)               ; Start held: colour 1 turns from red to green
        ld l, 0fh
        rla
        jr c, $ + 4
        ld l, 0f0h
        ld a, 2
        out (0bfh), a
        ld a, 0c0h
        out (0bfh), a
        ld a, l
        out (0beh), a
        xor a
        out (0beh), a
ENDIF
        xor a                   ; the top half unscrolled
scroll: out (0bfh), a
        ld a, 88h
        out (0bfh), a
        pop hl
        pop af
        ei
        reti

sat:    xor a                   ; y of sprite 0 at 3F00h, then the end mark
        out (0bfh), a
        ld a, 7fh
        out (0bfh), a
        ld a, (0c001h)
        out (0beh), a
        ld a, 0d0h
        out (0beh), a
        ld a, 80h               ; x and pattern 3 at 3F80h
        out (0bfh), a
        ld a, 7fh
        out (0bfh), a
        ld a, (0c000h)
        out (0beh), a
        ld a, 3
        out (0beh), a
        ret

        ; mode 4 with line interrupts; display off; name table 3800h; sprites
        ; at 3F00h with patterns from 0; backdrop 0; no scroll; a line
        ; interrupt every 96 lines
regs:   db 16h, 80h, 80h, 81h, 0ffh, 82h, 0ffh, 83h, 0ffh, 84h, 0ffh, 85h
        db 0fbh, 86h, 0, 87h, 0, 88h, 0, 89h, 95, 8ah
IF GG
pal:    db 0, 0, 0fh, 0, 0, 0fh
        ds 26
        db 0, 0, 0ffh, 0
ELSE
pal:    db 0, 03h, 30h
        ds 13
        db 0, 0fh
ENDIF
palend:

        ds 0c000h - $
        ; tile 1 all colour 1, tile 2 all colour 2, tile 3 (the sprite) all colour 1
        REPT 8
        db 0ffh, 0, 0, 0
        ENDM
        REPT 8
        db 0, 0ffh, 0, 0
        ENDM
        REPT 8
        db 0ffh, 0, 0, 0
        ENDM
        ds 0ffffh - $
        db 0
